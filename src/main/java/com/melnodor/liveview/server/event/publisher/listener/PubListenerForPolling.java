/*
 * Lets a caller await one publisher status through a future.
 */
package com.melnodor.liveview.server.event.publisher.listener;

import com.melnodor.liveview.server.event.publisher.PubStatusEvent;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** A one-off listener whose future completes with the first status it receives. */
public class PubListenerForPolling implements PubListener {
	private final String id = "poll-" + UUID.randomUUID();
	private final CompletableFuture<PubStatusEvent> pubStatFuture = new CompletableFuture<>();

	@Override
	public String getListenerIdentifier() {
		return id;
	}

	@Override
	public boolean statusReceived(PubStatusEvent event) {
		// Only the first call completes the future and later calls leave it unchanged. Returning
		// false lets the holder drop this listener after that one status.
		pubStatFuture.complete(event);
		return false;
	}

	public CompletableFuture<PubStatusEvent> getPubStatFuture() {
		return pubStatFuture;
	}
}
