/*
 * Represents one client connection and keeps three system tables in step with it: its LVSessions
 * row, a query row per running query, and a publisher row per table publisher. Queries are keyed
 * by their short id and publishers by a caller-chosen key, both in concurrent maps that request
 * threads can change. touch records activity and refreshes the session row, and isExpired compares
 * that time with the timeout. open must come first, since touch and close update and delete the
 * row it adds. close ends every query and publisher and then deletes the session row.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.server.core.AbstractCatalog;
import com.melnodor.liveview.server.table.system.SessionQueriesTable;
import com.melnodor.liveview.server.table.system.SessionTablePublisherTable;
import com.melnodor.liveview.server.table.system.SessionsTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A client's connection to the server: who it is, its running queries and publishers, and the
 * LVSessions row that shows them.
 */
public abstract class AbstractSession {

	/** How the client reaches the server. */
	public enum SessionType { HTTP }

	/** Who opened the session and from what client. */
	public static final class SessionInfo {
		private final String principalName;
		private final String clientInfo;

		public SessionInfo(String principalName, String clientInfo) {
			this.principalName = principalName;
			this.clientInfo = clientInfo;
		}

		public String getPrincipalName() {
			return principalName;
		}

		public String getClientInfo() {
			return clientInfo;
		}
	}

	protected final SessionsTable sessionsTable;
	protected final SessionQueriesTable sessionQueriesTable;
	protected final SessionTablePublisherTable sessionPublishersTable;
	/**
	 * Keyed by query id, so a second query with the same id replaces the first in the map.
	 */
	protected final Map<Short, AbstractQueryHandler> queries = new ConcurrentHashMap<>();
	protected final Map<String, AbstractSessionTablePublisher> publishers = new ConcurrentHashMap<>();
	private final String id;
	private final SessionInfo sessionInfo;
	private final String host;
	private final EnumSet<LiveViewClientCapability> capabilities;
	/**
	 * In milliseconds; zero or less means the session never expires.
	 */
	private final long timeout;
	private final long start = System.currentTimeMillis();
	/**
	 * Starts at creation time, so a session that is never touched expires once the timeout has
	 * passed since it opened.
	 */
	private volatile long lastAccess = start;
	private volatile String lastRequest;

	protected AbstractSession(String id, SessionInfo sessionInfo, String host, EnumSet<LiveViewClientCapability> capabilities,
			long timeout, AbstractCatalog catalog) {
		this.id = id;
		this.sessionInfo = sessionInfo;
		this.host = host;
		this.capabilities = capabilities;
		this.timeout = timeout;
		this.sessionsTable = catalog.getSessionsTable();
		this.sessionQueriesTable = catalog.getSessionQueriesTable();
		this.sessionPublishersTable = catalog.getSessionTablePublisherTable();
	}

	public abstract SessionType getType();

	public String getId() {
		return id;
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public String getUsername() {
		return sessionInfo.getPrincipalName();
	}

	public String getClientInfo() {
		return sessionInfo.getClientInfo();
	}

	public String getHost() {
		return host;
	}

	public EnumSet<LiveViewClientCapability> getClientCapabilities() {
		return capabilities;
	}

	public int getQueryCount() {
		return queries.size();
	}

	public Date getLastAccessTime() {
		return new Date(lastAccess);
	}

	public Date getStartTimestamp() {
		return new Date(start);
	}

	public String getLastRequest() {
		return lastRequest;
	}

	/** Milliseconds without requests after which the session is closed. */
	public long getTimeout() {
		return timeout;
	}

	/** True when no request came within the timeout. */
	public boolean isExpired(long now) {
		// Example: with a timeout of 60000 and last access at 1000, at 61000 the gap equals the
		// timeout and the session is not expired; at 61001 it is.
		return timeout > 0 && now - lastAccess > timeout;
	}

	/** Adds the LVSessions row. */
	public void open() {
		sessionsTable.insert(this);
	}

	/** Records a request being served as the last request. */
	public void touch(String request) {
		lastRequest = request;
		// Volatile writes, so an expiry check on another thread sees the new time.
		lastAccess = System.currentTimeMillis();
		sessionsTable.update(this);
	}

	protected void addQuery(AbstractQueryHandler handler) {
		// The map, the query row and the session row are updated in that order. The session row is
		// refreshed because it shows the query count.
		queries.put(handler.getQid(), handler);
		sessionQueriesTable.insert(handler);
		sessionsTable.update(this);
	}

	/** Forgets a closed query. */
	public void removeQuery(AbstractQueryHandler handler) {
		// The two-argument remove drops the entry only if it still maps to this handler, so a
		// newer query reusing the id is kept. The session row is refreshed only when something was
		// removed.
		if (queries.remove(handler.getQid(), handler)) {
			sessionsTable.update(this);
		}
	}

	protected void addPublisher(String key, AbstractSessionTablePublisher publisher) {
		publishers.put(key, publisher);
		sessionPublishersTable.insert(publisher);
	}

	/** Closes every query and publisher and removes the session's rows. */
	public void close() {
		// Iterates over a copy, so the loop is unaffected if closing a query changes the map.
		for (AbstractQueryHandler h : new ArrayList<>(queries.values())) {
			h.closeQueryEndPointHook();
		}
		// Each publisher is closed and its row deleted before the map is cleared.
		for (AbstractSessionTablePublisher p : publishers.values()) {
			p.getPublisher().close();
			sessionPublishersTable.delete(p);
		}
		publishers.clear();
		// The session row is deleted last, after its queries and publishers are closed.
		sessionsTable.delete(this);
	}
}
