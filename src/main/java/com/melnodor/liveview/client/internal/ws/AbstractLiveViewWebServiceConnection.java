/*
 * Implements the LiveViewConnection calls as protocol requests handed to a subclass's exchange
 * method; call() stamps each request with the session id and throws the error an answer carries. A
 * subclass must run connect first, as it stores the session id and the connection info that
 * hasCapability and getVersion read. A snapshot query starts the query, fetches events until
 * SNAPSHOT_END and cancels the query in a finally block. Each table list listener gets a daemon
 * thread that compares successive describeTables answers; close sets the shared closed flag,
 * interrupts those threads and disconnects.
 */
package com.melnodor.liveview.client.internal.ws;

import com.melnodor.liveview.client.ConnectionConfig;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.LiveViewServerCapability;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.SnapshotResult;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.client.TableListListener;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.internal.protocol.jaxb.LiveViewConnectionInfo;
import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A LiveViewConnection speaking the server's request/response protocol; subclasses carry the
 * requests.
 */
public abstract class AbstractLiveViewWebServiceConnection implements LiveViewConnection {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractLiveViewWebServiceConnection.class);
	/** How often table list listeners poll the server. */
	private static final long POLL_MILLIS = com.melnodor.sb.util.Util.getLongSystemProperty("liveview.client.tablelist.poll.millis", 2000);
	/** How long a snapshot may take to end. */
	private static final long SNAPSHOT_MILLIS = 60000;

	protected final ConnectionConfig config;
	private String sessionId;
	private LiveViewConnectionInfo info;
	/**
	 * Volatile, as poller threads read it while close sets it on another thread; it is never
	 * cleared.
	 */
	private volatile boolean closed = false;
	/**
	 * Copy-on-write, so close can walk the list while other threads register listeners; threads
	 * are never removed from it.
	 */
	private final List<Thread> pollers = new CopyOnWriteArrayList<>();

	protected AbstractLiveViewWebServiceConnection(ConnectionConfig config) {
		this.config = config;
	}

	/** Carries one request to the server and returns its answer. */
	protected abstract Response exchange(Request request) throws LiveViewException;

	/** Opens the session. */
	protected void connect(String username, String password) throws LiveViewException {
		// This first request goes out with a null session id, since sessionId is only set from its
		// answer.
		Request r = new Request();
		r.setConnect(new Request.Connect());
		r.getConnect().setUsername(username);
		r.getConnect().setPassword(password);
		r.getConnect().setClientInfo("Java client on " + Util.getHostName());
		Response.Connect c = call(r).getConnect();
		sessionId = c.getSessionId();
		info = c.getConnectionInfo();
	}

	/** Sends the request in this session and returns the answer, throwing the error it carries. */
	private Response call(Request request) throws LiveViewException {
		request.setSessionId(sessionId);
		Response r = exchange(request);
		if (r.getError() != null) {
			throw error(r.getError().getType(), r.getError().getMessage());
		}
		return r;
	}

	/**
	 * valueOf throws for a null or unknown type name, so such server errors keep their message
	 * under UNEXPECTED instead.
	 */
	private static LiveViewException error(String type, String message) {
		try {
			return new LiveViewException(LiveViewExceptionType.valueOf(type), message);
		} catch (RuntimeException e) {
			return new LiveViewException(LiveViewExceptionType.UNEXPECTED, message);
		}
	}

	/** What the server told at connect: engine URI, version and capabilities. */
	public LiveViewConnectionInfo getLiveViewConnectionInfo() {
		return info;
	}

	@Override
	public boolean hasCapability(Class<? extends LiveViewServerCapability> capability) {
		// Matches by simple class name: ExternalLiveViewHosting.class is found when the server
		// listed "ExternalLiveViewHosting".
		return info.getCapabilities().contains(capability.getSimpleName());
	}

	@Override
	public Version getVersion() {
		return new Version(info.getVersion());
	}

	/** Synchronized, as the rows are fetched from the session's one event queue. */
	@Override
	public synchronized SnapshotResult executeSnapshotQuery(QueryConfig query) throws LiveViewException {
		Request r = new Request();
		r.setExecQuery(new Request.ExecQuery());
		r.getExecQuery().setQuery(query.getQuery());
		r.getExecQuery().setType(LiveViewQueryType.SNAPSHOT);
		Response.ExecQuery q = call(r).getExecQuery();
		Schema schema = ConfigUtil.toSchema(query.getTable(), q.getSchema());
		List<Tuple> rows = new ArrayList<>();
		Request fetch = new Request();
		fetch.setFetchQueryResults(new Request.FetchQueryResults());
		fetch.getFetchQueryResults().setTimeoutMillis(1000);
		try {
			// The deadline is checked only between fetches, so the loop can run past
			// SNAPSHOT_MILLIS by the length of one fetch.
			for (long end = System.currentTimeMillis() + SNAPSHOT_MILLIS; System.currentTimeMillis() < end;) {
				for (Response.FetchQueryResults.Event e : call(fetch).getFetchQueryResults().getEvents()) {
					// Events that belong to other queries on the session are skipped and not kept.
					if (!q.getQueryId().equals(e.getQueryId())) {
						continue;
					}
					switch (e.getKind()) {
						case TUPLE_ADDED:
							try {
								rows.add(ConfigUtil.toTuple(e.getTuple(), schema));
							} catch (TupleException x) {
								throw LiveViewExceptionType.error(x);
							}
							break;
						case SNAPSHOT_END:
							// The finally block still runs, so a finished snapshot is also
							// cancelled on the server.
							return new SnapshotResult(rows);
						case EXCEPTION:
							throw error(e.getErrorType(), e.getMessage());
						default:
					}
				}
			}
			throw LiveViewExceptionType.CONNECTION_FAILED.error(Util.declassifyURI(config.getUri()),
					"the snapshot of " + query.getTable() + " did not end in " + SNAPSHOT_MILLIS + " ms");
		} finally {
			// Runs on success, error or timeout. A failed cancel is only logged, so it neither
			// replaces the result nor hides the first exception.
			Request cancel = new Request();
			cancel.setCancelQuery(new Request.CancelQuery());
			cancel.getCancelQuery().setQueryId(q.getQueryId());
			try {
				call(cancel);
			} catch (LiveViewException e) {
				LOG.debug("Cancel of query {} failed", q.getQueryId(), e);
			}
		}
	}

	private Map<String, Table> describe() throws LiveViewException {
		Request r = new Request();
		r.setDescribeTables(new Request.DescribeTables());
		Map<String, Table> tables = new LinkedHashMap<>();
		for (Response.DescribeTables.Table t : call(r).getDescribeTables().getTables()) {
			Table table = new Table(t);
			tables.put(table.getName(), table);
		}
		return tables;
	}

	@Override
	public void registerTableListListener(TableListListener listener, boolean reportExisting) {
		// An empty known map makes the first poll report every table as added; a null map makes
		// the first poll only record the tables.
		Thread t = new Thread(() -> poll(listener, reportExisting ? new LinkedHashMap<>() : null),
				"Table list of " + Util.declassifyURI(config.getUri()));
		t.setDaemon(true);
		pollers.add(t);
		t.start();
	}

	/**
	 * Reports the changes each poll finds against the tables known (null: the first poll only
	 * learns them). A failed poll ends polling and tells the config's listener.
	 */
	private void poll(TableListListener listener, Map<String, Table> known) {
		try {
			while (!closed) {
				Map<String, Table> now = describe();
				// Checked again because close may have run during describeTables, so a poll that
				// finishes after close reports nothing.
				if (closed) {
					return;
				}
				if (known != null) {
					report(listener, known, now);
				}
				known = now;
				Thread.sleep(POLL_MILLIS);
			}
		} catch (InterruptedException e) {
			// close interrupts the sleep; the interrupt flag is restored and the thread ends.
			Thread.currentThread().interrupt();
		} catch (LiveViewException e) {
			// A failure after close is dropped. Otherwise it is logged and passed to the
			// ConnectionConfig listener, and in either case this poller stops.
			if (!closed) {
				LOG.debug("Table list poll of {} failed", Util.declassifyURI(config.getUri()), e);
				if (config.getListener() != null) {
					config.getListener().accept(e);
				}
			}
		}
	}

	private void report(TableListListener listener, Map<String, Table> known, Map<String, Table> now) {
		try {
			// Removals come first: tables in known whose name is absent from now.
			for (Table t : known.values()) {
				if (!now.containsKey(t.getName())) {
					listener.handleTableRemoved(t);
				}
			}
			for (Table t : now.values()) {
				Table was = known.get(t.getName());
				if (was == null) {
					listener.handleTableAdded(t);
				} else if (was.isEnabled() && !t.isEnabled()) {
					listener.handleTableDisabled(t);
				} else if (!was.equals(t)) {
					listener.handleTableModified(t);
				}
			}
		} catch (RuntimeException e) {
			LOG.warn("A table list listener of {} failed", Util.declassifyURI(config.getUri()), e);
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Interrupting first wakes sleeping pollers. A poller in the middle of describeTables sees
		// closed afterwards and drops its result or error.
		pollers.forEach(Thread::interrupt);
		Request r = new Request();
		r.setDisconnect(new Request.Disconnect());
		try {
			call(r);
		} catch (LiveViewException e) {
			LOG.debug("Disconnect from {} failed", Util.declassifyURI(config.getUri()), e);
		}
	}
}
