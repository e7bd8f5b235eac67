package com.melnodor.liveview.server.table.ha;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.liveview.server.table.StreamBaseTable;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.Schema;

import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A RemoteTable represents one server table of a unified table set.  It contains both queries that have been
 * reported to the provider as well as listeners that may have been issued.
 */
public class RemoteTable {
	private String server;
	private Schema schema;
	private volatile Boolean inQuorum = true; // null if unknown, false if the schema differs
	private Set<RunningQuery> liveQueries = Collections.newSetFromMap(new ConcurrentHashMap<RunningQuery, Boolean>());
	//To count other folks in flight
	private Set<VoidableReservation> maybeLiveQueries = Collections.newSetFromMap(new WeakHashMap<VoidableReservation, Boolean>()); 
	private StreamBaseTable table;
	private long lastMaybeCleanup = 0;
	
	public RemoteTable(String table, String lvUri, StreamBaseConnectionPool connectionPool, Schema LocalSchema) {
		this.table = new StreamBaseTable(table, connectionPool);
		server = lvUri;
		this.schema = LocalSchema;
	}

	/**
	 * Tell this table I am about to issue a query which will add a query to this table.
	 */

	public synchronized VoidableReservation reserveQuery() {
		VoidableReservation vq = new VoidableReservation(""); //We don't have the session known at this point
		// The reservation counts toward countQueries at once, so balanced selection sees queries
		// still in flight.
		maybeClean();
		maybeLiveQueries.add(vq);
		return vq;
	}
	
	/**
	 * Binds the reservation to the query's session. If realQuery.addListener throws, the
	 * reservation is released and the exception propagates. On success the query moves from
	 * reserved to live.
	 */
	private synchronized void addListener(VoidableReservation res, RunningQuery realQuery) throws LiveViewException {
		res.session = realQuery.getSessionId();
		boolean good = false;
		try {
			realQuery.addListener(table);
			good = true;
		} finally {
			if (!good) {
				res.release(false);
			}
		}
		liveQueries.add(realQuery);
		maybeLiveQueries.remove(res);
	}
	
	public synchronized void removeListener(RunningQuery rq) {
		liveQueries.remove(rq);
		rq.removeListener(table);
		maybeClean();
	}

	public synchronized void maybeClean() {
		// A scan runs at most once every 10 s and drops reservations older than 120 s.
		if (maybeLiveQueries.size() > 0 && (lastMaybeCleanup + 10000 < new Date().getTime()) ) {
			VoidableReservation[] vq = maybeLiveQueries.toArray(new VoidableReservation[0]);
			long expiration = new Date().getTime() - 120000;
			for (VoidableReservation v : vq) {
				if (v.when.getTime() < expiration) {
					maybeLiveQueries.remove(v); // If someone does not send a query in 2 minutes we will time them out
				}
			}
			lastMaybeCleanup = new Date().getTime();
		}
	}

	/**
	 * A reservation for a query about to be issued to this table;
	 * each instance may be used only once.
	 */
	public class VoidableReservation {
		public final Date when;
		public final long id;
		public String session;
		
		public boolean used = false;
		
		private VoidableReservation(String session) {
			when = new Date();
			// Ids come from a shared static counter that starts at 1000.
			id = nextid.getAndIncrement();
			this.session = session;
		}
		
		/**
		 * This method will always return the table, but asserts will complain if this instance has already been used.
		 */
		public RemoteTable getTable() {
			assert (!used) : "Used a reservation for a second time!";
			return RemoteTable.this;
		}

		/**
		 * Add a listener for the given query based on this reservation and return the server.
		 */
		public String use(RunningQuery rq) throws LiveViewException {
			// The reservation is marked used before adding the listener, so a second call fails
			// even if the first one threw.
			if (used)
				throw new IllegalStateException("Voidable reservation was already used");
			used = true;
			addListener(this, rq); //This throws, which by default automatically frees the reservation.
			return getServer();
		}
	
		/**
		 * With throwReuse false this never throws. With true it still removes the reservation,
		 * then throws if it was already used. Either way it ends up marked used.
		 */
		public void release(boolean throwReuse) {
			synchronized(RemoteTable.this) {
				maybeLiveQueries.remove(this);
			}
			if (used && throwReuse)
				throw new IllegalStateException("Voidable reservation was already used");
			used = true; //Really can only be used once...		
		}
	} // End VoidableReservation

	private static final AtomicLong nextid = new AtomicLong(1000); //Source of reservation ids, shared by every table

	/**
	 * Returns the number of live and reserved queries on this table.
	 */
	public synchronized int countQueries() {
		// Reservations count as load alongside live queries.
		return liveQueries.size() + maybeLiveQueries.size();
	}

	/**
	 * Return true if the given session has a live or reserved query on this server.
	 */
	public synchronized boolean hasSession(String sessionID) {
		// A reservation's session stays "" until it is used, so it matches a real session id only
		// after use.
		return getLiveQueries().stream().anyMatch((q) -> q.getSessionId().equals(sessionID)) 
				|| maybeLiveQueries.stream().anyMatch((q) -> Objects.equals(q.session,sessionID));
	}


	public Set<RunningQuery> getLiveQueries() {
		return liveQueries;
	}

	public Boolean isInQuorum() {
		return inQuorum;
	}

	public void setQuorum(Schema s) {
		// A null schema makes quorum unknown (null). Otherwise the table is in quorum only if the
		// schema equals the local one.
		inQuorum = (s == null) ? null : schema.equals(s);
	}

	public Schema getSchema() {
		return schema;
	}

	public String getServer() {
		return server;
	}

	public TablePublisher createPublisher(String name) throws LiveViewException {
		return this.table.createPublisher(name);
	}

}
