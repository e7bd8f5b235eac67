/*
 * Publishes into one table over one engine client and relays its publishers' status to listeners.
 * The constructor routes the client's status messages to status() and its drop to dropped(), and
 * registers with the pool's CacheResourceManager, which calls beenIdle and close. newPublisher
 * sends the table's definition if needed, then hands out a Publisher whose publish calls the
 * engine with a running row count. addListener stores a listener and requests status; the reply
 * reaches status() on the client's thread. Once no publisher or listener is left, the idle clock
 * restarts and the manager may close the connection.
 */
package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.event.publisher.PubStatusEvent;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.liveview.server.table.plugin.TableProviderManager;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.liveview.server.table.system.TablesTable;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseClient;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An engine connection that publishes into one table and passes its publishers' status to
 * publisher listeners.
 */
public class PublisherStreamBaseConnection implements Expirable {
	private final StreamBaseConnectionPool pool;
	private final StreamBaseClient client;
	private final String table;
	/**
	 * Publishers handed out and not yet closed; their count against the pool's per-connection
	 * limit decides hasFreeConnFor.
	 */
	private final Set<TablePublisher> publishers = ConcurrentHashMap.newKeySet();
	/** listener id to the publisher it listens to (a null name stands for all) and the listener. */
	private final Map<String, Map.Entry<TablePublisher, PubListener>> listeners = new ConcurrentHashMap<>();
	/**
	 * Table name to the schema already sent on this client, so define resends only when the
	 * cataloged schema differs.
	 */
	private final Map<String, Schema> defined = new ConcurrentHashMap<>();
	/**
	 * Starts at construction, so a new connection that never gets a publisher is closed only after
	 * the idle time.
	 */
	private volatile long idleSince = System.currentTimeMillis();

	public PublisherStreamBaseConnection(StreamBaseConnectionPool pool, StreamBaseClient client, String table) {
		this.pool = pool;
		this.client = client;
		this.table = table;
		client.setEventHandler(this::status);
		client.setDropHandler(this::dropped);
		pool.getCacheResourceManager().add(this);
	}

	public String getTable() {
		return table;
	}

	/**
	 * With a limit of 4 and 4 open publishers this is false, and the pool must use another
	 * connection.
	 */
	public boolean hasFreeConnFor(String container) {
		return table.equals(container) && !client.isClosed() && publishers.size() < pool.getPublishersPerConnection();
	}

	public boolean hasTablePublisher(TablePublisher publisher) {
		return publishers.contains(publisher);
	}

	public boolean hasListener(String listenerIdentifier) {
		return listeners.containsKey(listenerIdentifier);
	}

	public TablePublisher newPublisher(String name) throws LiveViewException {
		// Before the manager has a catalog this is null, so define gets no table and sends
		// nothing.
		TablesTable catalog = TableProviderManager.get().getTablesTable();
		try {
			StreamBaseConnectionUtil.define(client, pool, table, catalog == null ? null : catalog.get(table), defined);
		} catch (StreamBaseException e) {
			throw StreamBaseConnectionUtil.error(e);
		}
		Publisher p = new Publisher(name);
		publishers.add(p);
		return p;
	}

	/** The listener gets the current status of the publisher (of all, for a nameless one), then every new one. */
	public void addListener(TablePublisher publisher, PubListener listener) throws LiveViewException {
		// Stored before the send so the status reply finds the listener; a listener with the same
		// id replaces the earlier entry.
		listeners.put(listener.getListenerIdentifier(), new SimpleEntry<>(publisher, listener));
		try {
			client.send("status", table); // no wait: the reader thread delivers the status, maybe to a listener whose lock the caller holds
		} catch (StreamBaseException e) {
			listeners.remove(listener.getListenerIdentifier());
			throw StreamBaseConnectionUtil.error(e);
		}
	}

	public void removeListener(TablePublisher publisher, PubListener listener) {
		listeners.remove(listener.getListenerIdentifier());
		touch();
	}

	private void status(Object[] m) {
		if (StreamBaseClient.STATUS.equals(m[0])) {
			PubStatusEvent event = new PubStatusEvent(table, (String) m[2], (Long) m[3], null);
			// The code reads m[2] as the publisher name and m[3] as the id. Matching listeners get
			// the event, and any that return false are dropped.
			listeners.values().removeIf(e -> (e.getKey().getName() == null || e.getKey().getName().equals(m[2]))
					&& !e.getValue().statusReceived(event));
		}
	}

	private void touch() {
		// Only when both are empty, so the idle time counts from the last release.
		if (publishers.isEmpty() && listeners.isEmpty()) {
			idleSince = System.currentTimeMillis();
		}
	}

	private void dropped(Throwable reason) {
		// The pool closes the publishers first; close then shuts the client and removes this
		// connection from the pool and the manager.
		pool.closeAllPublishers(this, reason);
		close();
	}

	@Override
	public boolean beenIdle() {
		// With 10000 ms, idleSince t gives false at t+9999 and true at t+10000.
		return publishers.isEmpty() && listeners.isEmpty() && System.currentTimeMillis() - idleSince >= CacheResourceManager.IDLE_MILLIS;
	}

	@Override
	public void close() {
		client.close();
		pool.closed(this);
		pool.getCacheResourceManager().remove(this);
	}

	@Override
	public String toString() {
		return table + "@" + client.getURI().safeString();
	}

	/** A named publisher; its sequence number counts the rows it has published. */
	private final class Publisher implements TablePublisher {
		private final String name;
		private volatile Long last;

		private Publisher(String name) {
			this.name = Objects.requireNonNull(name);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Long getLastPublishedId() {
			return last;
		}

		@Override
		public synchronized void publish(List<Tuple> rows) throws LiveViewException {
			// A closed publisher is out of the set and may not publish.
			if (!publishers.contains(this)) {
				throw LiveViewExceptionType.INVALID_PUBLISHER.error(name);
			}
			// last 5 and 3 rows give 8; a first call with 2 rows gives 2. last changes only after
			// the call succeeds, and the lock keeps two calls from computing the same number.
			long seq = (last == null ? 0 : last) + rows.size();
			try {
				client.call("publish", table, name, new ArrayList<>(rows), seq);
			} catch (StreamBaseException e) {
				throw StreamBaseConnectionUtil.error(e);
			}
			last = seq;
		}

		@Override
		public void close() {
			publishers.remove(this);
			touch();
		}
	}
}
