package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.liveview.server.table.publisher.TablePublisher;

/** A table whose publishers report their status (last published and persisted sequence numbers). */
public interface ReliableTable extends Table {
	/** The table's name in its container. */
	String getName();

	/** Sends the status of the publisher (of every publisher for an unreal one) to the listener. */
	void addListener(TablePublisher publisher, PubListener listener) throws LiveViewException;

	void removeListener(TablePublisher publisher, PubListener listener) throws LiveViewException;
}
