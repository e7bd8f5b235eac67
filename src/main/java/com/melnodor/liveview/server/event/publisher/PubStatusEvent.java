package com.melnodor.liveview.server.event.publisher;

/** The status of one publisher of a table: its last published and last persisted sequence numbers. */
public class PubStatusEvent {
	private final String publisherName;
	private final Long lastPublishedSN;
	private final Long lastPersistedSN;

	public PubStatusEvent(String tableName, String publisherName, Long lastPublishedSN, Long lastPersistedSN) {
		this.publisherName = publisherName;
		this.lastPublishedSN = lastPublishedSN;
		this.lastPersistedSN = lastPersistedSN;
	}

	public String getPublisherName() {
		return publisherName;
	}

	/** Null when the publisher has published nothing. */
	public Long getLastPublishedSN() {
		return lastPublishedSN;
	}

	/** Null when nothing is known to be persisted. */
	public Long getLastPersistedSN() {
		return lastPersistedSN;
	}
}
