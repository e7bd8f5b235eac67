/*
 * Pairs a session's table publisher with the counts and sequence numbers shown for it in
 * LVSessionPublishers. Each instance takes a unique id from a shared counter and records its
 * creation time. The engine's sequence numbers arrive through updatePublisherStatus, while
 * subclasses keep totalPublished and lastPublishTime current.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.server.table.publisher.TablePublisher;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A publisher a session opened on a table, with the counts shown in LVSessionPublishers.
 */
public abstract class AbstractSessionTablePublisher {
	/**
	 * Shared by all instances, so ids start at 1 and rise by one for each publisher created.
	 */
	private static final AtomicLong IDS = new AtomicLong();

	private final long id = IDS.incrementAndGet();
	private final long created = System.currentTimeMillis();
	protected final AbstractSession session;
	protected final String table;
	protected final TablePublisher publisher;
	protected volatile long totalPublished;
	protected volatile long lastPublishTime;
	/**
	 * Boxed, so null means no status has been reported yet.
	 */
	private volatile Long lastPubSN;
	private volatile Long lastPerSN;

	protected AbstractSessionTablePublisher(AbstractSession session, String table, TablePublisher publisher) {
		this.session = session;
		this.table = table;
		this.publisher = publisher;
	}

	public long getId() {
		return id;
	}

	public AbstractSession getSession() {
		return session;
	}

	public String getTable() {
		return table;
	}

	public TablePublisher getPublisher() {
		return publisher;
	}

	public Long getLastPubSN() {
		return lastPubSN;
	}

	public Long getLastPerSN() {
		return lastPerSN;
	}

	public long getTotalPublished() {
		return totalPublished;
	}

	public long getCreated() {
		return created;
	}

	public long getLastPublishTime() {
		return lastPublishTime;
	}

	/** Records the engine's latest published and persisted sequence numbers. */
	public void updatePublisherStatus(Long lastPublishedSN, Long lastPersistedSN) {
		// The two values are written separately, so a reader may briefly see a new published
		// number alongside the old persisted one.
		lastPubSN = lastPublishedSN;
		lastPerSN = lastPersistedSN;
	}
}
