package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.config.util.ParsedQuery;
import com.melnodor.liveview.internal.protocol.jaxb.TupleType;
import com.melnodor.liveview.server.core.AbstractCatalog;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A session of a client speaking the XML protocol over HTTP.
 */
public class ClientSession extends AbstractSession {
	private final ClientSessionChannel channel = new ClientSessionChannel();
	private final AtomicInteger nextQid = new AtomicInteger();
	private final AbstractCatalog catalog;

	public ClientSession(String id, SessionInfo info, String host, EnumSet<LiveViewClientCapability> capabilities,
			long timeout, AbstractCatalog catalog) {
		super(id, info, host, capabilities, timeout, catalog);
		this.catalog = catalog;
	}

	@Override
	public SessionType getType() {
		return SessionType.HTTP;
	}

	/** Parses query text against the table it names. */
	public QueryModel describeQuery(String queryText) throws LiveViewException {
		CatalogedTable ct = tableOf(queryText);
		return ct.getRuntimeTable().parseQuery(ct, queryText, LiveViewQueryType.SNAPSHOT, false, null);
	}

	/** Parses and starts a query; its events queue on this session's channel. */
	public ClientQueryHandler execQuery(String queryText, LiveViewQueryType type, boolean includeInternal)
			throws LiveViewException {
		CatalogedTable ct = tableOf(queryText);
		Table table = ct.getRuntimeTable();
		QueryModel qm = table.parseQuery(ct, queryText, type, includeInternal, null);
		ClientQueryHandler h = new ClientQueryHandler((short) nextQid.incrementAndGet(), qm,
				type == LiveViewQueryType.SNAPSHOT, table, this, channel);
		addQuery(h);
		try {
			table.addListener(h, type, qm);
		} catch (LiveViewException | RuntimeException e) {
			h.closeQueryEndPointHook();
			throw e;
		}
		return h;
	}

	private CatalogedTable tableOf(String queryText) throws LiveViewException {
		return catalog.getCatalogedTable(ParsedQuery.Factory.parse(queryText).getTable());
	}

	/** Ends a query of this session. */
	public void cancelQuery(short qid) throws LiveViewException {
		AbstractQueryHandler h = queries.get(qid);
		if (h == null) {
			throw LiveViewExceptionType.INVALID_QUERY_ID.error(qid);
		}
		h.closeQueryEndPointHook();
	}

	/** Publishes protocol rows through this session's publisher of that name on the table. */
	public void publish(String tableName, String publisherName, List<TupleType> rows) throws LiveViewException {
		CatalogedTable ct = catalog.getCatalogedTable(tableName);
		String key = ct.getId() + '\u0000' + publisherName;
		ClientSessionTablePublisher p;
		synchronized (publishers) {
			p = (ClientSessionTablePublisher) publishers.get(key);
			if (p == null) {
				p = new ClientSessionTablePublisher(this, ct.getId(), ct.getRuntimeTable().createPublisher(publisherName));
				addPublisher(key, p);
			}
		}
		Schema schema = ct.getSchema(true);
		List<Tuple> tuples = new ArrayList<>(rows.size());
		try {
			for (TupleType row : rows) {
				tuples.add(ConfigUtil.toTuple(row, schema));
			}
		} catch (TupleException e) {
			throw LiveViewExceptionType.error(e);
		}
		p.publish(tuples);
	}

	/** Takes up to max queued events, waiting up to waitMs for the first, and counts them as sent. */
	public List<ClientSessionChannel.Queued> fetch(int max, long waitMs) throws InterruptedException {
		List<ClientSessionChannel.Queued> events = channel.take(max, waitMs);
		Map<ClientQueryHandler, Integer> counts = new HashMap<>();
		events.forEach(q -> counts.merge(q.handler(), 1, Integer::sum));
		counts.forEach((h, n) -> h.eventsSent(n));
		return events;
	}
}
