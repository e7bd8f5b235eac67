package com.melnodor.liveview.server.table.ha;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.liveview.server.event.query.BeginDeleteEvent;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndAggGenerationEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.StreamBaseTable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client query on a HA table, run on one server's table at a time. The issuer reserves a table:
 * it is given the server that just failed (or null) and a retry key. When the running table shuts
 * down, the query fails over to another table through the issuer.
 */
public class RunningQuery {
	private static final Logger LOG = LoggerFactory.getLogger(RunningQuery.class);
	private static final int TRIES = 3;
	private static final ExecutorService FAILOVER = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "HA query failover");
		t.setDaemon(true);
		return t;
	});

	private final BiFunction<String, Object, RemoteTable.VoidableReservation> issuer;
	private final AbstractQueryHandler listener;
	private final LiveViewQueryType type;
	private final QueryModel query;
	private final String sessionId;
	/** The table the query runs on, or last ran on; never null once issued. */
	private volatile RemoteTable current;
	/** The table being attached to, taken by addListener. */
	private RemoteTable next;
	/** The registration on the current table's StreamBaseTable, null while detached. */
	private volatile Tap tap;
	private int taps = 0;
	private boolean closed = false;

	public RunningQuery(BiFunction<String, Object, RemoteTable.VoidableReservation> issuer,
			AbstractQueryHandler listener, LiveViewQueryType type, QueryModel query) {
		this.issuer = issuer;
		this.listener = listener;
		this.type = type;
		this.query = query;
		this.sessionId = listener.getSession().getId();
	}

	/** Starts the query on a table the issuer picks. */
	public RunningQuery issue() throws LiveViewException {
		RemoteTable.VoidableReservation res = issuer.apply(null, null);
		if (res == null) {
			throw noServer();
		}
		attach(res, false);
		return this;
	}

	/** Ends the query. */
	public synchronized void unissue() {
		closed = true;
		detach();
	}

	/** Moves the query to the reserved table, or with null to one the issuer picks. */
	public void reissue(RemoteTable.VoidableReservation res) {
		move(res, null, null, null);
	}

	public RemoteTable getCurrentTable() {
		return current;
	}

	public String getSessionId() {
		return sessionId;
	}

	/** Registers this query on a server's table; RemoteTable calls it while a reservation is used. */
	public synchronized void addListener(StreamBaseTable table) throws LiveViewException {
		Tap t = new Tap(listener.getId() + "/" + taps++);
		tap = t;
		try {
			table.addListener(t, type, query);
		} catch (LiveViewException | RuntimeException e) {
			tap = null;
			throw e;
		}
		current = next;
	}

	/** Unregisters this query from a server's table. */
	public synchronized void removeListener(StreamBaseTable table) {
		Tap t = tap;
		tap = null;
		if (t != null) {
			table.removeListener(t);
		}
	}

	private LiveViewException noServer() {
		return LiveViewExceptionType.TABLE_IS_SHUTTING_DOWN.error(query.getTable());
	}

	private void detach() {
		if (tap != null) {
			current.removeListener(this);
		}
	}

	/** Leaves the current table and uses the reservation; with onlyIfDetached a query already moved elsewhere is left alone. */
	private synchronized void attach(RemoteTable.VoidableReservation res, boolean onlyIfDetached) throws LiveViewException {
		if (closed || (onlyIfDetached && tap != null)) {
			res.release(false);
			return;
		}
		detach();
		next = res.getTable();
		listener.setRemoteUri(Util.declassifyURI(res.use(this)));
	}

	/**
	 * Moves the query, trying up to TRIES reservations (res first, then the issuer's). With no
	 * table to move to, a failed-over query gets the cause (else the query stays put).
	 */
	private void move(RemoteTable.VoidableReservation res, String dead, Object key, QueryExceptionEvent cause) {
		for (int i = 0; i < TRIES; i++) {
			if (res == null) {
				res = issuer.apply(dead, key);
			}
			if (res == null) {
				break;
			}
			try {
				attach(res, dead != null);
				return;
			} catch (LiveViewException e) {
				LOG.warn("Query {} could not move to another server: {}", listener.getId(), e.getMessage());
				cause = new QueryExceptionEvent(this, e);
				res = null;
			}
		}
		synchronized (this) {
			if (closed || tap != null) {
				return;
			}
		}
		if (cause == null) {
			cause = new QueryExceptionEvent(this, noServer());
		}
		cause.dispatch(listener);
	}

	/** Leaves the dead table and fails over, unless the query already left it. */
	private void failover(Tap from, QueryExceptionEvent cause) {
		RemoteTable dead;
		synchronized (this) {
			if (closed || tap != from) {
				return;
			}
			dead = current;
			detach();
		}
		LOG.info("Query {} fails over from {}", listener.getId(), Util.declassifyURI(dead.getServer()));
		move(null, dead.getServer(), new Object(), cause);
	}

	/** One registration of this query on a server's table; forwards its events while current. */
	private class Tap implements QueryEventListener {
		private final String id;

		Tap(String id) {
			this.id = id;
		}

		private void forward(QueryEvent e) {
			if (tap == this) {
				e.dispatch(listener);
			}
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public void setServerQid(String qid) {
			listener.setServerQid(qid);
		}

		@Override
		public boolean isClosed() {
			return listener.isClosed() || tap != this;
		}

		@Override
		public void exceptionRaised(QueryExceptionEvent event) {
			if (event.getException().getErrorType() == LiveViewExceptionType.TABLE_IS_SHUTTING_DOWN) {
				FAILOVER.execute(() -> failover(this, event));
			} else {
				forward(event);
			}
		}

		@Override
		public void tupleAdded(TupleAddedEvent event) {
			forward(event);
		}

		@Override
		public void tupleUpdated(TupleUpdatedEvent event) {
			forward(event);
		}

		@Override
		public void tupleRemoved(TupleRemovedEvent event) {
			forward(event);
		}

		@Override
		public void snapshotBegin(BeginSnapshotEvent event) {
			forward(event);
		}

		@Override
		public void snapshotEnd(EndSnapshotEvent event) {
			forward(event);
		}

		@Override
		public void deleteBegin(BeginDeleteEvent event) {
			forward(event);
		}

		@Override
		public void deleteEnd(EndDeleteEvent event) {
			forward(event);
		}

		@Override
		public void aggGenEnd(EndAggGenerationEvent event) {
			forward(event);
		}
	}
}
