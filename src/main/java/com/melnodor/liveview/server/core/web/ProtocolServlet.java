/*
 * Serves each POSTed XML request against a map of client sessions keyed by a random UUID. A
 * connect creates and registers a session, and every other request must name a registered one.
 * serve dispatches on one request element, touches the session and fills one Response. That
 * response is always marshalled back, with any error placed inside it instead of in the HTTP
 * status. A daemon reaper sweeps the map every five seconds and closes expired sessions, and
 * destroy closes the rest.
 */
package com.melnodor.liveview.server.core.web;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.LiveViewServerCapability;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.internal.protocol.jaxb.LiveViewConnectionInfo;
import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.internal.protocol.jaxb.Response.FetchQueryResults.Event;
import com.melnodor.liveview.internal.protocol.jaxb.Response.FetchQueryResults.Kind;
import com.melnodor.liveview.server.core.AbstractCatalog;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.core.Util;
import com.melnodor.liveview.server.core.session.AbstractSession;
import com.melnodor.liveview.server.core.session.ClientQueryHandler;
import com.melnodor.liveview.server.core.session.ClientSession;
import com.melnodor.liveview.server.core.session.ClientSessionChannel;
import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.liveview.server.event.query.BeginDeleteEvent;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.tuple.AbstractTupleEvent;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client protocol: POST of an XML {@code <request>}, answered by a {@code <response>}.
 */
public class ProtocolServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(ProtocolServlet.class);
	/**
	 * Upper bound on the events returned by one fetch; any more stay queued for the next fetch.
	 */
	private static final int MAX_EVENTS = 1000;
	/**
	 * Cap on how long a fetch may block: a client asking for 60000 ms waits at most 30000.
	 */
	private static final long MAX_WAIT_MS = 30000;
	/** Sessions without a request for this long are closed; 0 keeps them. */
	private static final long SESSION_TIMEOUT_MS = Long.getLong("liveview.session.timeout.ms", 300000);

	private final transient AbstractCatalog catalog;
	private final String engineUri;
	private final transient JAXBContext jaxb;
	/**
	 * Concurrent because request threads and the reaper add and remove entries at the same time.
	 */
	private final transient Map<String, ClientSession> sessions = new ConcurrentHashMap<>();
	/**
	 * A daemon thread, so the sweep thread does not keep the JVM alive on its own.
	 */
	private final transient ScheduledExecutorService reaper = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "LiveView session reaper");
		t.setDaemon(true);
		return t;
	});

	public ProtocolServlet(AbstractCatalog catalog, String engineUri) throws JAXBException {
		this.catalog = catalog;
		this.engineUri = engineUri;
		this.jaxb = JAXBContext.newInstance(Request.class, Response.class);
		// The first sweep runs five seconds after construction, then five seconds after each sweep
		// ends. So an expired session is closed within about one sweep period.
		reaper.scheduleWithFixedDelay(this::closeExpired, 5, 5, TimeUnit.SECONDS);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Response out = new Response();
		try {
			// A fresh unmarshaller is made per request, because JAXB unmarshallers are not
			// thread-safe while the context is.
			Request in = (Request) jaxb.createUnmarshaller().unmarshal(req.getInputStream());
			serve(in, req.getRemoteAddr(), out);
		} catch (LiveViewException e) {
			out.setError(error(e));
		} catch (JAXBException | RuntimeException e) {
			LOG.debug("Protocol request failed", e);
			out.setError(error(LiveViewExceptionType.error(e)));
		} finally {
			// Clears the session that serve made current, also when serving failed.
			LiveViewServer.setAbstractSession(null);
		}
		resp.setContentType("application/xml;charset=UTF-8");
		try {
			// Errors are already inside out, so the HTTP status stays the container default. Only
			// a marshalling failure reaches the container, as IOException.
			jaxb.createMarshaller().marshal(out, resp.getOutputStream());
		} catch (JAXBException e) {
			throw new IOException(e);
		}
	}

	private void serve(Request in, String host, Response out) throws LiveViewException {
		ClientSession s;
		// A connect needs no session id. Any other request without a known id fails with
		// INVALID_SESSION, which carries the id or null.
		if (in.getConnect() != null) {
			s = connect(in.getConnect(), host);
		} else {
			s = in.getSessionId() == null ? null : sessions.get(in.getSessionId());
			if (s == null) {
				throw LiveViewExceptionType.INVALID_SESSION.error(in.getSessionId());
			}
		}
		LiveViewServer.setAbstractSession(s);
		// Touched with the request's method name before dispatch, so the session is touched even
		// when the operation then fails.
		s.touch(Util.getMethod(in));
		// Only one operation is served per request: the first non-null element in this chain wins.
		// A request with none fails as empty.
		if (in.getConnect() != null) {
			Response.Connect c = new Response.Connect();
			c.setSessionId(s.getId());
			LiveViewConnectionInfo info = new LiveViewConnectionInfo();
			info.setServerURI(engineUri);
			info.setVersion(LiveViewServer.VERSION);
			info.getCapabilities().add(LiveViewServerCapability.ExternalLiveViewHosting.class.getSimpleName());
			c.setConnectionInfo(info);
			out.setConnect(c);
		} else if (in.getDisconnect() != null) {
			// Removed from the map before closing, so later requests and sweeps no longer find it.
			sessions.remove(s.getId());
			s.close();
			out.setDisconnect(new Response.Disconnect());
		} else if (in.getHeartbeat() != null) {
			out.setHeartbeat(new Response.Heartbeat());
		} else if (in.getDescribeTables() != null) {
			Response.DescribeTables d = new Response.DescribeTables();
			catalog.getCatalogedTables().forEach(t -> d.getTables().add(Util.toTable(t, true)));
			out.setDescribeTables(d);
		} else if (in.getDescribeQuery() != null) {
			Response.DescribeQuery d = new Response.DescribeQuery();
			d.setSchema(ConfigUtil.toSchemaType(s.describeQuery(in.getDescribeQuery().getQuery()).getSchema().getFields(), true));
			out.setDescribeQuery(d);
		} else if (in.getExecQuery() != null) {
			Request.ExecQuery q = in.getExecQuery();
			ClientQueryHandler h = s.execQuery(q.getQuery(), q.getType() == null ? LiveViewQueryType.SNAPSHOT : q.getType(),
					q.isIncludeInternal());
			Response.ExecQuery e = new Response.ExecQuery();
			// The short query id travels as decimal text, and cancel parses it back with
			// Short.parseShort.
			e.setQueryId(String.valueOf(h.getQid()));
			e.setSchema(ConfigUtil.toSchemaType(h.getQueryModel().getSchema().getFields(), true));
			out.setExecQuery(e);
		} else if (in.getCancelQuery() != null) {
			String id = in.getCancelQuery().getQueryId();
			try {
				s.cancelQuery(Short.parseShort(id));
			} catch (NumberFormatException e) {
				throw LiveViewExceptionType.INVALID_QUERY_ID.error(id);
			}
			out.setCancelQuery(new Response.CancelQuery());
		} else if (in.getFetchQueryResults() != null) {
			out.setFetchQueryResults(fetch(s, Math.min(MAX_WAIT_MS, in.getFetchQueryResults().getTimeoutMillis())));
		} else if (in.getPublish() != null) {
			Request.Publish p = in.getPublish();
			s.publish(p.getTable(), p.getPublisherName(), p.getTuples());
			out.setPublish(new Response.Publish());
		} else {
			throw LiveViewExceptionType.UNEXPECTED.error("empty request");
		}
	}

	/**
	 * Logs in through Shiro only when a realm security manager with at least one realm is set;
	 * otherwise any username and password are accepted. The session is put in the map before open,
	 * so it can be found by id as soon as open returns.
	 */
	private ClientSession connect(Request.Connect c, String host) {
		String password = c.getPassword() == null ? null : Util.decryptIfNeeded(c.getPassword());
		if (SecurityUtils.getSecurityManager() instanceof RealmSecurityManager rsm && rsm.getRealms() != null
				&& !rsm.getRealms().isEmpty()) {
			SecurityUtils.getSubject().login(new UsernamePasswordToken(c.getUsername(), password));
		}
		EnumSet<LiveViewClientCapability> caps = EnumSet.noneOf(LiveViewClientCapability.class);
		caps.addAll(c.getCapabilities());
		ClientSession s = new ClientSession(UUID.randomUUID().toString(),
				new AbstractSession.SessionInfo(c.getUsername(), c.getClientInfo()), host, caps, SESSION_TIMEOUT_MS, catalog);
		sessions.put(s.getId(), s);
		s.open();
		return s;
	}

	/**
	 * Drains up to MAX_EVENTS queued events and converts each one. An interrupted wait keeps the
	 * thread's interrupt flag and is reported as a LiveView error.
	 */
	private static Response.FetchQueryResults fetch(ClientSession s, long waitMs) throws LiveViewException {
		Response.FetchQueryResults r = new Response.FetchQueryResults();
		try {
			for (ClientSessionChannel.Queued q : s.fetch(MAX_EVENTS, waitMs)) {
				r.getEvents().add(toEvent(q.handler(), q.event()));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw LiveViewExceptionType.error(e);
		}
		return r;
	}

	/**
	 * Tuple events map by subclass, with any other tuple event becoming TUPLE_REMOVED, and tuple
	 * data is set only when the event carries a tuple. Other non-exception events map by class,
	 * and any class not listed, such as EndAggGenerationEvent, becomes AGG_GEN_END.
	 */
	private static Event toEvent(ClientQueryHandler h, QueryEvent e) {
		Event ev = new Event();
		ev.setQueryId(String.valueOf(h.getQid()));
		if (e instanceof AbstractTupleEvent t) {
			ev.setKind(t instanceof TupleAddedEvent ? Kind.TUPLE_ADDED : t instanceof TupleUpdatedEvent ? Kind.TUPLE_UPDATED : Kind.TUPLE_REMOVED);
			ev.setKey(t.getKey());
			if (t.getTuple() != null) {
				ev.setTuple(Util.toTupleType(t.getTuple(), t.getTuple().getSchema()));
			}
		} else if (e instanceof QueryExceptionEvent x) {
			ev.setKind(Kind.EXCEPTION);
			ev.setErrorType(x.getException().getErrorType().name());
			ev.setMessage(x.getException().getMessage());
		} else {
			ev.setKind(e instanceof BeginSnapshotEvent ? Kind.SNAPSHOT_BEGIN : e instanceof EndSnapshotEvent ? Kind.SNAPSHOT_END
					: e instanceof BeginDeleteEvent ? Kind.DELETE_BEGIN : e instanceof EndDeleteEvent ? Kind.DELETE_END : Kind.AGG_GEN_END);
		}
		return ev;
	}

	/**
	 * Carries the error type's enum name and the message as separate fields.
	 */
	private static Response.Error error(LiveViewException e) {
		Response.Error err = new Response.Error();
		err.setType(e.getErrorType().name());
		err.setMessage(e.getMessage());
		return err;
	}

	/**
	 * Removing through the values view removes the map entry. A session whose close throws is
	 * logged and still removed, so one failure neither stops the sweep nor leaves the session to
	 * be retried.
	 */
	private void closeExpired() {
		long now = System.currentTimeMillis();
		sessions.values().removeIf(s -> {
			if (!s.isExpired(now)) {
				return false;
			}
			LOG.info("Closing session {} of {} after {} ms without requests", s.getId(), s.getUsername(), s.getTimeout());
			try {
				s.close();
			} catch (RuntimeException e) {
				LOG.warn("Closing session {} failed", s.getId(), e);
			}
			return true;
		});
	}

	@Override
	public void destroy() {
		// Stops the reaper first, so no new sweep starts while the remaining sessions are closed
		// and the map is emptied.
		reaper.shutdownNow();
		sessions.values().forEach(ClientSession::close);
		sessions.clear();
	}
}
