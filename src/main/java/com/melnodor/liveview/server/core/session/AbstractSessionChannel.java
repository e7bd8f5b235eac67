package com.melnodor.liveview.server.core.session;

import java.util.concurrent.BlockingQueue;

/**
 * The outgoing side of a session: events queued for the client until it fetches them.
 */
public abstract class AbstractSessionChannel {
	/** The events waiting to be sent to the client. */
	public abstract BlockingQueue<?> getQueue();
}
