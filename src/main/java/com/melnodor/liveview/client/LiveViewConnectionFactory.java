package com.melnodor.liveview.client;

import com.melnodor.liveview.client.internal.ws.LiveViewWebServiceConnection;

/** Makes connections to LiveView servers. */
public final class LiveViewConnectionFactory {
	private LiveViewConnectionFactory() {
	}

	/** Connects to the server at the config's lv://host:port (or lvs://) URI. */
	public static LiveViewConnection getConnection(ConnectionConfig config) throws LiveViewException {
		return new LiveViewWebServiceConnection(config);
	}
}
