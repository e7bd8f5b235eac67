package com.melnodor.liveview.server.table.publisher;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.sb.Tuple;

import java.util.List;

/** Publishes rows into one table under a publisher name. */
public interface TablePublisher {
	/** The publisher name, null for a placeholder of all publishers. */
	String getName();

	/** The sequence number of the last row published, null when none was. */
	Long getLastPublishedId();

	/** Upserts the rows, in the table's schema, into the table. */
	void publish(List<Tuple> rows) throws LiveViewException;

	/** Ends the publisher. */
	void close();
}
