package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.publisher.TablePublisher;

/**
 * A data table hosted in the engine, reached through a {@link StreamBaseConnectionPool}. The
 * engine filters and projects; aggregation and ordering are not supported.
 */
public class StreamBaseTable extends LiveViewQueryLanguageTable implements ReliableTable {
	private final String name;
	private final StreamBaseConnectionPool pool;

	/**
	 * @param name the table's name in the engine; null with a null pool for a table that only parses queries
	 */
	public StreamBaseTable(String name, StreamBaseConnectionPool pool) {
		super(name);
		this.name = name;
		this.pool = pool;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void addListener(QueryEventListener listener, LiveViewQueryType type, QueryModel query) throws LiveViewException {
		if (query.isAggQuery() || query.hasOrderBy()) {
			throw LiveViewExceptionType.TABLE_DOES_NOT_SUPPORT_QUERY.error();
		}
		pool.register(listener, type, query);
	}

	@Override
	public void removeListener(QueryEventListener listener) {
		pool.unregister(listener.getId());
	}

	@Override
	public TablePublisher createPublisher(String publisherName) throws LiveViewException {
		return pool.createPublisher(publisherName, name);
	}

	@Override
	public void addListener(TablePublisher publisher, PubListener listener) throws LiveViewException {
		pool.addListener(publisher, listener);
	}

	@Override
	public void removeListener(TablePublisher publisher, PubListener listener) throws LiveViewException {
		pool.removeListener(publisher, listener);
	}
}
