package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelBase;
import com.melnodor.liveview.server.table.CEPTableQuery;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.DeMUXStreamBaseClient;
import com.melnodor.sb.client.StreamBaseClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The queries that one engine connection runs, each read by a {@link CEPTableQuery} on the stream
 * named by its query id. A dropped connection ends its queries and tells the pool.
 */
public class StreamBaseConnection implements Expirable {
	private static final Logger LOG = LoggerFactory.getLogger(StreamBaseConnection.class);

	private final StreamBaseConnectionPool pool;
	private final DeMUXStreamBaseClient client;
	private final Map<String, CEPTableQuery> queries = new ConcurrentHashMap<>();
	/** query id to table name. */
	private final Map<String, String> tables = new ConcurrentHashMap<>();
	private final Map<String, Schema> defined = new ConcurrentHashMap<>();
	private volatile long idleSince = System.currentTimeMillis();

	public StreamBaseConnection(StreamBaseClient client, StreamBaseConnectionPool pool) {
		this.pool = pool;
		this.client = new DeMUXStreamBaseClient(client);
		client.setDropHandler(this::dropped);
		pool.getCacheResourceManager().add(this);
	}

	public boolean hasFreeQueries() {
		return !client.getClient().isClosed() && queries.size() < pool.getQueriesPerConnection();
	}

	/** True when this connection has room and already runs a query on the same table. */
	public boolean hasSharableQuery(QueryModelBase query, LiveViewQueryType type) {
		return hasFreeQueries() && tables.containsValue(query.getTable());
	}

	/**
	 * Starts the query on the engine: the snapshot rows, then for continuous types the live changes,
	 * arrive at a new CEPTableQuery, which dispatches them to the listener.
	 */
	public void register(QueryModelBase query, QueryEventListener listener, LiveViewQueryType type) throws LiveViewException {
		QueryModel model = (QueryModel) query;
		String table = model.getTable();
		String qid = listener.getId();
		CEPTableQuery cep = new CEPTableQuery(model.getCatalogedTable().getId(), table, listener, type, model);
		queries.put(qid, cep);
		tables.put(qid, table);
		client.addListener(qid, cep);
		try {
			StreamBaseConnectionUtil.define(client.getClient(), pool, table, model.getCatalogedTable(), defined);
			client.getClient().call("query", qid, table, model.hasPredicate() ? model.getPredicate() : null,
					model.isCalcColumnQuery() ? null : model.getSchema().getFields().stream().map(Schema.Field::getName).toArray(String[]::new),
					type != LiveViewQueryType.SNAPSHOT);
			listener.setServerQid(qid);
		} catch (StreamBaseException e) {
			forget(qid);
			throw StreamBaseConnectionUtil.error(e);
		}
	}

	/** Ends the query; the engine is told without waiting, so this may run on the dequeuing thread. */
	public void end(String qid) {
		if (forget(qid) && !client.getClient().isClosed()) {
			try {
				client.getClient().send("end", qid);
			} catch (StreamBaseException e) {
				LOG.debug("end {}", qid, e);
			}
		}
	}

	private boolean forget(String qid) {
		client.removeListener(qid);
		tables.remove(qid);
		boolean had = queries.remove(qid) != null;
		if (queries.isEmpty()) {
			idleSince = System.currentTimeMillis();
		}
		return had;
	}

	/** Ends the queries on the table, telling their listeners that it is shutting down. */
	public void unsubscribe(String table) {
		tables.forEach((qid, t) -> {
			CEPTableQuery q = queries.get(qid);
			if (t.equals(table) && q != null) {
				end(qid);
				q.connectionClosed();
			}
		});
	}

	/** Tells every query's listener that its table is going away; returns their query ids. */
	public List<String> notifyAllQueriesOfShutdown(Throwable reason) {
		LOG.debug("Ending {} queries", queries.size(), reason);
		List<String> ids = new ArrayList<>(queries.keySet());
		ids.forEach(qid -> queries.get(qid).connectionClosed());
		return ids;
	}

	private void dropped(Throwable reason) {
		LOG.warn("Engine connection {} dropped: {}", client.getClient().getURI().safeString(), reason.getMessage());
		pool.closeAllQueries(this, reason);
		close();
		if (pool.getControl() != null) {
			pool.getControl().disableAllAndRestart();
		}
	}

	@Override
	public boolean beenIdle() {
		return queries.isEmpty() && System.currentTimeMillis() - idleSince >= CacheResourceManager.IDLE_MILLIS;
	}

	/** Closes the connection; queries still on it are told that their table is going away. */
	@Override
	public void close() {
		client.getClient().close();
		notifyAllQueriesOfShutdown(null).forEach(this::forget);
		pool.closed(this);
		pool.getCacheResourceManager().remove(this);
	}
}
