package com.melnodor.liveview.server.util;

import com.melnodor.liveview.server.core.LiveViewServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static registry of the server's shared objects by bean name.
 */
public final class SpringUtil {
	public static final String LIVEVIEW_SERVER = "liveViewServer";

	private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

	private SpringUtil() {
	}

	public static void put(String name, Object bean) {
		BEANS.put(name, bean);
	}

	/** Returns the bean of that name, or null when none is registered. */
	public static <T> T get(Class<T> type, String name) {
		return type.cast(BEANS.get(name));
	}

	/** Returns the running server; throws IllegalStateException while there is none. */
	public static LiveViewServer getLiveViewServer() {
		LiveViewServer s = get(LiveViewServer.class, LIVEVIEW_SERVER);
		if (s == null) {
			throw new IllegalStateException("No LiveView server is registered yet");
		}
		return s;
	}
}
