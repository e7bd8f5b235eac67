package com.melnodor.liveview.server.event;

import com.melnodor.liveview.client.LiveViewClientCapability;

import java.util.EnumSet;

/** Sends query events on to the client that issued the query. */
public interface OutgoingEventNotifier {
	/** Queues the event for the client. */
	void sendEvent(QueryEvent event);

	EnumSet<LiveViewClientCapability> getClientCapabilities();
}
