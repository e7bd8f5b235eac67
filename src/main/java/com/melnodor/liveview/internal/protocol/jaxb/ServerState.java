package com.melnodor.liveview.internal.protocol.jaxb;

/**
 * Life-cycle state of a LiveView server.
 */
public enum ServerState {
	STARTING, STARTED, STOPPED
}
