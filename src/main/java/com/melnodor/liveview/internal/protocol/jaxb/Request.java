/*
 * JAXB root for the request element. The session id is an attribute. Each request kind is a child
 * element named after its Java field and stays null when absent, so a reader tells the kind by
 * which getter returns non-null. The marker classes carry no data, and their presence alone makes
 * the request. The lists in Connect and Publish are created on first access and returned live.
 */
package com.melnodor.liveview.internal.protocol.jaxb;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewQueryType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A client request: the session id (absent for connect) and exactly one kind of request.
 */
@XmlRootElement(name = "request")
@XmlAccessorType(XmlAccessType.FIELD)
public class Request {
	/**
	 * Read from the sessionId attribute of the request element.
	 */
	@XmlAttribute
	private String sessionId;
	/**
	 * Each child element is named after its field, such as execQuery, so renaming a field changes
	 * the XML.
	 */
	private Connect connect;
	private Disconnect disconnect;
	private Heartbeat heartbeat;
	private DescribeTables describeTables;
	private DescribeQuery describeQuery;
	private ExecQuery execQuery;
	private CancelQuery cancelQuery;
	private FetchQueryResults fetchQueryResults;
	private Publish publish;

	public String getSessionId() { return sessionId; }
	public void setSessionId(String v) { sessionId = v; }
	public Connect getConnect() { return connect; }
	public void setConnect(Connect v) { connect = v; }
	public Disconnect getDisconnect() { return disconnect; }
	public void setDisconnect(Disconnect v) { disconnect = v; }
	public Heartbeat getHeartbeat() { return heartbeat; }
	public DescribeTables getDescribeTables() { return describeTables; }
	public void setDescribeTables(DescribeTables v) { describeTables = v; }
	public DescribeQuery getDescribeQuery() { return describeQuery; }
	public ExecQuery getExecQuery() { return execQuery; }
	public void setExecQuery(ExecQuery v) { execQuery = v; }
	public CancelQuery getCancelQuery() { return cancelQuery; }
	public void setCancelQuery(CancelQuery v) { cancelQuery = v; }
	public FetchQueryResults getFetchQueryResults() { return fetchQueryResults; }
	public void setFetchQueryResults(FetchQueryResults v) { fetchQueryResults = v; }
	public Publish getPublish() { return publish; }

	/** Opens a session. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Connect {
		private String username;
		private String password;
		private String clientInfo;
		/**
		 * Repeated capability elements, each read as a LiveViewClientCapability constant.
		 */
		@XmlElement(name = "capability")
		private List<LiveViewClientCapability> capabilities;

		public String getUsername() { return username; }
		public void setUsername(String v) { username = v; }
		public String getPassword() { return password; }
		public void setPassword(String v) { password = v; }
		public String getClientInfo() { return clientInfo; }
		public void setClientInfo(String v) { clientInfo = v; }
		public List<LiveViewClientCapability> getCapabilities() {
			if (capabilities == null) capabilities = new ArrayList<>();
			return capabilities;
		}
	}

	/** Closes the session. */
	public static class Disconnect {
	}

	/** Keeps the session alive. */
	public static class Heartbeat {
	}

	/** Lists the tables the session may see. */
	public static class DescribeTables {
	}

	/** Asks for the result schema of a query without running it. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DescribeQuery {
		private String query;

		public String getQuery() { return query; }
	}

	/** Starts a query. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ExecQuery {
		private String query;
		private LiveViewQueryType type;
		/**
		 * A primitive, so an absent element reads as false.
		 */
		private boolean includeInternal;

		public String getQuery() { return query; }
		public void setQuery(String v) { query = v; }
		public LiveViewQueryType getType() { return type; }
		public void setType(LiveViewQueryType v) { type = v; }
		public boolean isIncludeInternal() { return includeInternal; }
	}

	/** Ends a query. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class CancelQuery {
		private String queryId;

		public String getQueryId() { return queryId; }
		public void setQueryId(String v) { queryId = v; }
	}

	/** Takes the session's queued query events, waiting up to timeoutMillis when there are none. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class FetchQueryResults {
		/**
		 * A primitive, so an absent element reads as 0.
		 */
		private long timeoutMillis;

		public long getTimeoutMillis() { return timeoutMillis; }
		public void setTimeoutMillis(long v) { timeoutMillis = v; }
	}

	/** Publishes rows (upsert by key) to a table under a publisher name. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Publish {
		private String table;
		private String publisherName;
		/**
		 * Each tuple element is one row of field names and text values; ConfigUtil.toTuple turns
		 * such a row into a StreamBase tuple of a given schema.
		 */
		@XmlElement(name = "tuple")
		private List<TupleType> tuples;

		public String getTable() { return table; }
		public String getPublisherName() { return publisherName; }
		public List<TupleType> getTuples() {
			if (tuples == null) tuples = new ArrayList<>();
			return tuples;
		}
	}
}
