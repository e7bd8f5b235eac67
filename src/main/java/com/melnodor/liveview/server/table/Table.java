package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.publisher.TablePublisher;

/** The runtime side of a cataloged table: parses queries, runs them and creates publishers. */
public interface Table {
	/**
	 * Parses a query on this table.
	 * @param catalogedTable the catalog entry of the table
	 * @param queryString the query text
	 * @param lvqt the query type
	 * @param includeInternal whether the internal CQS fields are visible
	 * @param additionalPredicate a predicate and-ed to the query's own, may be null
	 */
	QueryModel parseQuery(CatalogedTable catalogedTable, String queryString, LiveViewQueryType lvqt,
			boolean includeInternal, String additionalPredicate) throws LiveViewException;

	/** Starts a parsed query; its events go to the listener. */
	void addListener(QueryEventListener listener, LiveViewQueryType type, QueryModel query) throws LiveViewException;

	/** Ends the listener's query. */
	void removeListener(QueryEventListener listener) throws LiveViewException;

	/** Creates a publisher of rows into this table. */
	TablePublisher createPublisher(String publisherName) throws LiveViewException;
}
