/*
 * Opens StreamBase client connections on demand, up to a fixed cap, and shares them between
 * LiveView queries and table publishers. A new query first looks for a connection already running
 * a sharable query of the same type, then for one with free query room, and only then opens a
 * connection. Publishers and their listeners are placed the same way on per-container publisher
 * connections. Every connection sits in its kind's set and in allConnections, which drives both
 * the cap and the idle sweep. Connections report back through the closed methods, and the pool's
 * synchronized methods serialize changes to these sets.
 */
package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.util.Nullable;
import com.melnodor.liveview.server.event.publisher.PubStatusEvent;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.liveview.server.event.publisher.listener.PubListenerForPolling;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModelBase;
import com.melnodor.liveview.server.table.plugin.TableProviderControl;
import com.melnodor.liveview.server.table.publisher.TabPubNamedUnRealForPolling;
import com.melnodor.liveview.server.table.publisher.TabPubUnReal;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.liveview.server.table.sbcp.CacheResourceManager;
import com.melnodor.liveview.server.table.sbcp.Expirable;
import com.melnodor.liveview.server.table.sbcp.PublisherStreamBaseConnection;
import com.melnodor.liveview.server.table.sbcp.StreamBaseConnection;
import com.melnodor.liveview.server.table.sbcp.StreamBaseConnectionUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.ClientSettings;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamBase LiveView connection sharing logic.
 */

public final class StreamBaseConnectionPool {
	private static final Logger LOG = LoggerFactory.getLogger(StreamBaseConnectionPool.class);

	/**
	 * Limit on the combined count of query and publisher connections, checked against
	 * allConnections before any connection is opened.
	 */
	private final int maxConnections;
	/**
	 * Only handed out through getQueriesPerConnection; the pool itself never compares against it.
	 */
	private final int queriesPerConnection;
	private final int publishersPerConnection;
	private final ClientSettings settings;
	/**
	 * Holds the URI rebuilt in the constructor with the credentials appended, so every client the
	 * pool opens authenticates the same way.
	 */
	private StreamBaseURI uri = null;
	private final CacheResourceManager cacheResMgr = new CacheResourceManager();
	private final Set<StreamBaseConnection> queryConnections = ConcurrentHashMap.newKeySet();
	private final Set<PublisherStreamBaseConnection> publisherConnections = ConcurrentHashMap.newKeySet();
	/**
	 * Counts both kinds together, so one cap covers the whole pool and closeIdle can sweep every
	 * connection in one pass.
	 */
	private final Set<Expirable> allConnections = ConcurrentHashMap.newKeySet();

	/**
	 * Maps a listener id to the connection its query was registered on, so unregister can end it
	 * by id alone; registering the same id again replaces the entry.
	 */
	private final Map<String,StreamBaseConnection> clientIdQueryConnections = new ConcurrentHashMap<>();

	private final TableProviderControl control;

	public StreamBaseConnectionPool(final int maxConnections, final int queriesPerConnection, final int publishersPerConnection, final StreamBaseURI uri,
									final ClientSettings settings) throws URIException {
		// Takes the credentials from system properties and passes null for the control and the
		// connection id.
		this(null, null, maxConnections, queriesPerConnection, publishersPerConnection, uri, settings, Util.getSystemProperty("liveview.streambase.user.username"), Util.getSystemProperty("liveview.streambase.user.password"));
	}

	public StreamBaseConnectionPool(final TableProviderControl control, final String connectionId, final int maxConnections, final int queriesPerConnection, final int publishersPerConnection,
									final StreamBaseURI uri, final ClientSettings settings, String username, String password) throws URIException {
		this.maxConnections = maxConnections;
		this.queriesPerConnection = queriesPerConnection;
		this.publishersPerConnection = publishersPerConnection;
		this.control = control;

		final String usernameString = (Util.isEmpty(username)) ? "" : ";user=" + username;
		final String passwordString = (Util.isEmpty(password)) ? "" : ";password=" + password;
		final String uriString = String.format("%s%s%s", uri.toString(), usernameString, passwordString);

		this.uri = new StreamBaseURI(uriString);

		// Runs on the rebuilt URI so the check sees the credentials actually in use.
		StreamBaseConnectionUtil.checkForAuthMismatch(this.uri);

		this.settings = settings;
	}
	
	/**
	 * Reuses the first publisher connection with room for the container and opens one through
	 * getConnForPub, which enforces the cap, only when none has room.
	 */
	public synchronized TablePublisher createPublisher(final String name, final String container) throws LiveViewException {
		PublisherStreamBaseConnection conn = publisherConnections.stream().filter(x -> x.hasFreeConnFor(container)).findFirst().orElse(null);
		if (conn == null) {
			try {
				conn = getConnForPub(container);
			}
			catch (final StreamBaseException e) {
				LOG.warn("createPublisher {}, {} {}", container, name, e);
				throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.getMessage());
			}
			// Added to both sets so the new connection counts toward the cap and is seen by later
			// lookups and by closeIdle.
			publisherConnections.add(conn);
			allConnections.add(conn);
		}
		
		try {
			return conn.newPublisher(name);
		}
		finally {
			// The finally block runs the idle sweep even when newPublisher throws.
			closeIdle();
		}
	}

	/**
	 * A TabPubUnReal has no real publisher behind it, so the listener goes on any connection with
	 * room for its container, opening one if needed; a real publisher's listener must go on the
	 * connection that owns it, or INVALID_PUBLISHER is thrown.
	 */
	public synchronized void addListener(TablePublisher tabPub, PubListener pubListener) throws LiveViewException {
		if (tabPub instanceof TabPubUnReal) {
			String containerName = ((TabPubUnReal)tabPub).getContainerName();

			Optional<PublisherStreamBaseConnection> optConn = publisherConnections.stream()
					.filter(pubSBConn -> pubSBConn.hasFreeConnFor(containerName)).findAny();
			if (!optConn.isPresent()) {
				PublisherStreamBaseConnection pubSbConn;
				try {
					pubSbConn= getConnForPub(containerName);
				}
				catch (final StreamBaseException e) {
					LOG.warn("addpublisherlistener {}, {} {}", containerName, pubListener.getListenerIdentifier(), e);
					throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.getMessage());
				}
				publisherConnections.add(pubSbConn);
				allConnections.add(pubSbConn);
				pubSbConn.addListener(tabPub, pubListener);
			}
			else {
				optConn.get().addListener(tabPub, pubListener);
			}

		} else {
			Optional<PublisherStreamBaseConnection> conn = publisherConnections.stream()
					.filter(pubSBConn -> pubSBConn.hasTablePublisher(tabPub)).findAny();
			if (!conn.isPresent()) {
				throw LiveViewExceptionType.INVALID_PUBLISHER.error(tabPub.getName());
			}

			conn.get().addListener(tabPub, pubListener);
		}
	}

	/**
	 * Unreal publishers are found by listener identifier and real ones by owning connection; when
	 * no connection matches, the call does nothing.
	 */
	public synchronized void removeListener(TablePublisher tabPub, PubListener pubListener) throws LiveViewException {
		Optional<PublisherStreamBaseConnection> conn;

		if (tabPub instanceof TabPubUnReal) {
			conn = publisherConnections.stream()
					.filter(pubSBConn -> pubSBConn.hasListener(pubListener.getListenerIdentifier())).findAny();
		} else {
			conn = publisherConnections.stream()
					.filter(pubSBConn -> pubSBConn.hasTablePublisher(tabPub)).findAny();
		}

		if (conn.isPresent()) {
			conn.get().removeListener(tabPub, pubListener);
		}
	}

	/**
	 * Not synchronized: addListener takes the pool lock only briefly, and the wait of up to
	 * PUB_POLL_TIME_OUT_MILLIS happens outside it, so other pool calls proceed meanwhile. A
	 * timeout, interrupt or failed future becomes a LiveViewException.
	 */
	public PubStatusEvent getLatestStatus(String publisherName, String tableName) throws LiveViewException {
		TablePublisher tablePub = new TabPubNamedUnRealForPolling(publisherName, tableName);
		PubListenerForPolling pubListener = new PubListenerForPolling();
		addListener(tablePub, pubListener);
		
		try {
			return pubListener.getPubStatFuture().get(LiveViewProperties.Server.PUB_POLL_TIME_OUT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw LiveViewExceptionType.error(e);
		}
	}

	private synchronized PublisherStreamBaseConnection getConnForPub(String containerName) throws StreamBaseException {
		// The cap counts query connections too, so a pool full of query connections blocks any new
		// publisher connection.
		if (allConnections.size() >= maxConnections)
			throw LiveViewExceptionType.MAX_SB_CONNECTIONS_EXCEEDED.error(maxConnections);
		return new PublisherStreamBaseConnection(this, new StreamBaseClient(Arrays.asList(uri), settings), containerName);
	}

	/**
	 * Registers a query, reusing a connection with a sharable query or free capacity,
	 * otherwise opening a new connection.
	 */
	public synchronized void register(final QueryEventListener listener, final LiveViewQueryType type, final QueryModelBase query) throws LiveViewException {
		// The orElseGet means the free-room scan only runs when no connection has a sharable
		// query.
		StreamBaseConnection conn = queryConnections.stream().filter(x -> x.hasSharableQuery(query, type)).findFirst().orElseGet(
									() -> queryConnections.stream().filter(x -> x.hasFreeQueries()).findFirst().orElse(null));
		// if we can't find a usable connection
		if (conn == null) {
			// create a new one if we haven't exceeded our limit
			if (allConnections.size() >= maxConnections)
				throw LiveViewExceptionType.MAX_SB_CONNECTIONS_EXCEEDED.error(maxConnections);
			try {
				conn = new StreamBaseConnection(new StreamBaseClient(Arrays.asList(uri), settings), this);
			}
			catch (final StreamBaseException e) {
				throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.getMessage());
			}
			queryConnections.add(conn);
			allConnections.add(conn);
		}
		// The mapping is stored before conn.register, so the listener id is linked to its
		// connection when the query starts.
		clientIdQueryConnections.put(listener.getId(), conn);
		conn.register(query, listener, type);
		// The cache resource manager is polled after each registration, before the idle sweep.
		getCacheResourceManager().poll();
		closeIdle();
	}

	public synchronized void unregister(final String qid) {
		// Removing the mapping first means a repeated unregister with the same id finds no
		// connection to end.
		Nullable.doBind(clientIdQueryConnections.remove(qid), conn -> conn.end(qid));
		closeIdle();
	}

	/**
	 * Whether a connection counts as idle is decided by each connection. The sweep is skipped
	 * while exactly one connection is open; otherwise every idle connection is closed. Iterating a
	 * ConcurrentHashMap key set tolerates entries being removed during the loop.
	 */
	private synchronized void closeIdle() {
		// never allow the last connection to close
		if (allConnections.size() == 1) return;
		allConnections.stream().filter(Expirable::beenIdle).forEach(Expirable::close);
	}

	/**
	 * Unsubscribes all queries from the named container and closes the publisher connections for it.
	 */
	public synchronized void removeContainerRef(final String name) throws StreamBaseException {
        // Every query connection is asked to drop its subscriptions to the named container,
        // whether or not it has any.
        queryConnections.forEach(con -> con.unsubscribe(name));
        publisherConnections.stream().filter(x -> x.getTable().equals(name)).forEach(PublisherStreamBaseConnection::close);
    }

	/**
	 * Called when the StreamBase Connection drops.
	 * @param conn The StreamBaseConnection of interest.
	 * @param reason The exception that caused this.
	 */
    public void closeAllQueries(final StreamBaseConnection conn, final Throwable reason) {
		// Each query id returned by the shutdown notice goes through unregister, which drops its
		// mapping and runs the idle sweep.
		conn.notifyAllQueriesOfShutdown(reason).forEach(this::unregister);
		LOG.debug("SB connection closed", reason);
    }

    public void closeAllPublishers(final PublisherStreamBaseConnection conn, final Throwable reason) {
		LOG.debug("SB connection closed on publisher Streambase connection '{}' for '{}' ", conn, reason);
    }

	/**
	 * Removing the connection from both sets frees its place under the cap.
	 */
	public synchronized void closed(final StreamBaseConnection streamBaseConnection) {
		queryConnections.remove(streamBaseConnection);
		allConnections.remove(streamBaseConnection);
	}

	public synchronized void closed(PublisherStreamBaseConnection pc) {
		publisherConnections.remove(pc);
		allConnections.remove(pc);
	}

	public int getQueriesPerConnection() {
		return queriesPerConnection;
	}

	public int getPublishersPerConnection() {
		return publishersPerConnection;
	}

	public StreamBaseURI getURI() {
		return uri;
	}

	public TableProviderControl getControl() {
		return control;
	}

	public CacheResourceManager getCacheResourceManager() {
		return cacheResMgr;
	}

	public void shutdown() {
		// Closes connections from a snapshot copy, so any removal from the live set during a close
		// does not affect the loop.
		new HashSet<>(queryConnections).forEach(con -> con.close());
	}
}
