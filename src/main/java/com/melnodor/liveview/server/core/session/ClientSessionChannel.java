package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.server.event.QueryEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds a session's query events until the client fetches them.
 */
public class ClientSessionChannel extends AbstractSessionChannel {

	/** One queued event and the query it belongs to. */
	public record Queued(ClientQueryHandler handler, QueryEvent event) {
	}

	private final BlockingQueue<Queued> queue = new LinkedBlockingQueue<>();

	@Override
	public BlockingQueue<Queued> getQueue() {
		return queue;
	}

	void send(ClientQueryHandler handler, QueryEvent event) {
		queue.add(new Queued(handler, event));
	}

	/** Takes up to max queued events, waiting up to waitMs for the first one. */
	List<Queued> take(int max, long waitMs) throws InterruptedException {
		List<Queued> out = new ArrayList<>();
		Queued first = queue.poll(waitMs, TimeUnit.MILLISECONDS);
		if (first != null) {
			out.add(first);
			queue.drainTo(out, max - 1);
		}
		return out;
	}
}
