package com.melnodor.liveview.server.table.ha;

import com.melnodor.sb.util.Pair;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A priority queue of values, each held once under a key that orders it (least key first).
 * The queue's own monitor guards it, so callers may synchronize on the queue.
 */
public class BlockingPrioritySurjectiveMapQueue<K, V> {
	private final Comparator<K> order;
	private final Map<V, K> entries = new LinkedHashMap<>();
	/** Counts changes; awaitChange waits until it moves past the count seen by the last peek. */
	private long changes = 0;
	private long seen = 0;

	public BlockingPrioritySurjectiveMapQueue(Comparator<K> order) {
		this.order = order;
	}

	/** Queues the value under the key, replacing the key it had if it was queued. */
	public synchronized void push(K key, V value) {
		entries.put(value, key);
		changed();
	}

	/** The entry with the least key (the earliest pushed among equals), or null when empty. */
	public synchronized Pair<K, V> peek() {
		seen = changes;
		return entries.entrySet().stream().min(Map.Entry.comparingByValue(order))
				.map(e -> new Pair<>(e.getValue(), e.getKey())).orElse(null);
	}

	/** Takes the entry with the least key, waiting while the queue is empty. */
	public synchronized Pair<K, V> pop() throws InterruptedException {
		while (entries.isEmpty()) {
			wait();
		}
		Pair<K, V> head = peek();
		entries.remove(head.second);
		changed();
		return head;
	}

	/** Drops the value; false when it was not queued. */
	public synchronized boolean remove(V value) {
		if (!entries.containsKey(value)) {
			return false;
		}
		entries.remove(value);
		changed();
		return true;
	}

	/** Waits up to the given time for a change made after the last peek. */
	public synchronized void awaitChange(long time, TimeUnit unit) throws InterruptedException {
		long end = System.currentTimeMillis() + unit.toMillis(time);
		for (long left = end - System.currentTimeMillis(); seen == changes && left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
		}
	}

	private void changed() {
		changes++;
		notifyAll();
	}
}
