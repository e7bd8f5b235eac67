package com.melnodor.liveview.server.table.publisher;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.sb.Tuple;

import java.util.List;

/**
 * A placeholder publisher: it names a table (container) and a publisher name, publishes nothing,
 * and only serves to listen to publisher status.
 */
public abstract class TabPubUnReal implements TablePublisher {
	private final String name;
	private final String containerName;

	protected TabPubUnReal(String name, String containerName) {
		this.name = name;
		this.containerName = containerName;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The table whose publishers are listened to. */
	public String getContainerName() {
		return containerName;
	}

	@Override
	public Long getLastPublishedId() {
		return null;
	}

	@Override
	public void publish(List<Tuple> rows) throws LiveViewException {
		throw LiveViewExceptionType.INVALID_PUBLISHER.error(name);
	}

	@Override
	public void close() {
		// a placeholder holds nothing to release
	}
}
