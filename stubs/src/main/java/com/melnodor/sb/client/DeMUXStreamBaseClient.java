// Stand-in for the StreamBase client library: per-stream dispatch of dequeued tuples.
package com.melnodor.sb.client;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands each batch that the engine sends on a client to the listener of its stream. */
public class DeMUXStreamBaseClient {
	/** Takes the batches of one stream. */
	public interface DequeueListener {
		void consume(DequeueResult result);
	}

	private final StreamBaseClient client;
	private final Map<String, DequeueListener> listeners = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public DeMUXStreamBaseClient(StreamBaseClient client) {
		this.client = client;
		client.setEventHandler(m -> {
			DequeueListener l = StreamBaseClient.DEQUEUE.equals(m[0]) ? listeners.get(m[1]) : null;
			if (l != null) {
				l.consume(new DequeueResult((Schema) m[2], (List<Tuple>) m[3]));
			}
		});
	}

	public StreamBaseClient getClient() {
		return client;
	}

	public void addListener(String stream, DequeueListener listener) {
		listeners.put(stream, listener);
	}

	public void removeListener(String stream) {
		listeners.remove(stream);
	}
}
