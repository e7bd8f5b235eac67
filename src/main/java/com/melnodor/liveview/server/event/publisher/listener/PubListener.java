package com.melnodor.liveview.server.event.publisher.listener;

import com.melnodor.liveview.server.event.publisher.PubStatusEvent;

/** Receives the publisher status of a table's publishers. */
public interface PubListener {
	/** Identifies the listener; a pool finds it again by this id. */
	String getListenerIdentifier();

	/**
	 * Takes one status.
	 * @return false when the listener wants no more status, so that it can be dropped
	 */
	boolean statusReceived(PubStatusEvent event);
}
