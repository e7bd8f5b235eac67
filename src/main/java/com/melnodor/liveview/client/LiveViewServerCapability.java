package com.melnodor.liveview.client;

/**
 * A capability of a server, named by its class; connection info lists the simple class names.
 */
public interface LiveViewServerCapability {
	/** Other servers may serve this server's tables through its engine. */
	final class ExternalLiveViewHosting implements LiveViewServerCapability {
		private ExternalLiveViewHosting() {
		}
	}
}
