package com.melnodor.liveview.server.table.sbcp;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the engine resources of a pool and closes those that have been idle.
 */
public class CacheResourceManager {
	/** How long a resource must be unused before it counts as idle, in milliseconds. */
	static final long IDLE_MILLIS = 10000;

	private final Set<Expirable> resources = ConcurrentHashMap.newKeySet();

	public void add(Expirable resource) {
		resources.add(resource);
	}

	public void remove(Expirable resource) {
		resources.remove(resource);
	}

	/** Closes every kept resource that has been idle. */
	public void poll() {
		resources.stream().filter(Expirable::beenIdle).forEach(Expirable::close);
	}
}
