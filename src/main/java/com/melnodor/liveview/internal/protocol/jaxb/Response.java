/*
 * JAXB root for the response element, mirroring Request with a same-named child for each request
 * kind plus an error child. Children are named after their Java fields and stay null unless set,
 * so a reader tells the outcome by which getter returns non-null. The empty marker classes answer
 * requests that return no data. FetchQueryResults carries a list of events tagged by Kind, and
 * DescribeTables carries a list of table descriptions. Every list is created on first access and
 * returned live, so callers fill it in place before marshalling.
 */
package com.melnodor.liveview.internal.protocol.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The answer to a request: the child of the same kind, or an error. The children have anonymous
 * XML types, as their names are those of the Request children.
 */
@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class Response {
	/**
	 * Element names are the field names, so renaming one changes the XML.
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
	private Error error;

	public Connect getConnect() { return connect; }
	public void setConnect(Connect v) { connect = v; }
	public void setDisconnect(Disconnect v) { disconnect = v; }
	public Heartbeat getHeartbeat() { return heartbeat; }
	public void setHeartbeat(Heartbeat v) { heartbeat = v; }
	public DescribeTables getDescribeTables() { return describeTables; }
	public void setDescribeTables(DescribeTables v) { describeTables = v; }
	public void setDescribeQuery(DescribeQuery v) { describeQuery = v; }
	public ExecQuery getExecQuery() { return execQuery; }
	public void setExecQuery(ExecQuery v) { execQuery = v; }
	public void setCancelQuery(CancelQuery v) { cancelQuery = v; }
	public FetchQueryResults getFetchQueryResults() { return fetchQueryResults; }
	public void setFetchQueryResults(FetchQueryResults v) { fetchQueryResults = v; }
	public void setPublish(Publish v) { publish = v; }
	public Error getError() { return error; }
	public void setError(Error v) { error = v; }

	/** The new session and what the server offers. */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Connect {
		private String sessionId;
		private LiveViewConnectionInfo connectionInfo;

		public String getSessionId() { return sessionId; }
		public void setSessionId(String v) { sessionId = v; }
		public LiveViewConnectionInfo getConnectionInfo() { return connectionInfo; }
		public void setConnectionInfo(LiveViewConnectionInfo v) { connectionInfo = v; }
	}

	/**
	 * Like Heartbeat, CancelQuery and Publish below, this class carries no data; the empty element
	 * alone answers the request.
	 */
	@XmlType(name = "")
	public static class Disconnect {
	}

	@XmlType(name = "")
	public static class Heartbeat {
	}

	@XmlType(name = "")
	public static class CancelQuery {
	}

	@XmlType(name = "")
	public static class Publish {
	}

	/** A failed request: the LiveViewExceptionType name and the message. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Error {
		/**
		 * Kept as plain text, so JAXB does not check it against any exception type.
		 */
		private String type;
		private String message;

		public String getType() { return type; }
		public void setType(String v) { type = v; }
		public String getMessage() { return message; }
		public void setMessage(String v) { message = v; }
	}

	/** The result schema of a query. */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class DescribeQuery {
		/**
		 * Has only a setter here; it is filled before marshalling.
		 */
		private SchemaType schema;

		public void setSchema(SchemaType v) { schema = v; }
	}

	/** A started query: its id and result schema. */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ExecQuery {
		private String queryId;
		/**
		 * The result field list; ConfigUtil.toSchemaType builds values of this type, with or
		 * without the internal fields.
		 */
		private SchemaType schema;

		public String getQueryId() { return queryId; }
		public void setQueryId(String v) { queryId = v; }
		public SchemaType getSchema() { return schema; }
		public void setSchema(SchemaType v) { schema = v; }
	}

	/** Queued query events, oldest first. */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class FetchQueryResults {
		/**
		 * Each list entry becomes one event element, in list order.
		 */
		@XmlElement(name = "event")
		private List<Event> events;

		public List<Event> getEvents() {
			if (events == null) events = new ArrayList<>();
			return events;
		}

		/** One query event; tuple and key for row events, error type and message for EXCEPTION. */
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class Event {
			/**
			 * Events of all the session's queries share one list, so each event names its query.
			 */
			private String queryId;
			private Kind kind;
			/**
			 * Boxed so that events without a key marshal no key element, because JAXB leaves out
			 * null fields.
			 */
			private Long key;
			private TupleType tuple;
			private String errorType;
			private String message;

			public String getQueryId() { return queryId; }
			public void setQueryId(String v) { queryId = v; }
			public Kind getKind() { return kind; }
			public void setKind(Kind v) { kind = v; }
			public void setKey(Long v) { key = v; }
			public TupleType getTuple() { return tuple; }
			public void setTuple(TupleType v) { tuple = v; }
			public String getErrorType() { return errorType; }
			public void setErrorType(String v) { errorType = v; }
			public String getMessage() { return message; }
			public void setMessage(String v) { message = v; }
		}

		/** The kinds of query event, one per QueryEventListener callback. */
		public enum Kind {
			/**
			 * Marshalled by constant name, such as TUPLE_UPDATED, so renaming a constant changes
			 * the text on the wire.
			 */
			SNAPSHOT_BEGIN, SNAPSHOT_END, TUPLE_ADDED, TUPLE_UPDATED, TUPLE_REMOVED, DELETE_BEGIN, DELETE_END, AGG_GEN_END, EXCEPTION
		}
	}

	/** The tables the session may see. */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class DescribeTables {
		/**
		 * Each list entry becomes one table element, in list order.
		 */
		@XmlElement(name = "table")
		private List<Table> tables;

		public List<Table> getTables() {
			if (tables == null) tables = new ArrayList<>();
			return tables;
		}

		/** One table; schemaXml for FULL_SCHEMA clients, the schema field list for others. */
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class Table {
			private String id;
			/**
			 * An XML document carried as a string, so it is escaped inside the response rather
			 * than nested as elements.
			 */
			private String schemaXml;
			private SchemaType schema;
			private String description;
			private String group;
			private String shortDescription;
			private String queryLanguages;
			private String capabilities;
			/**
			 * enabled and isSystemTable are primitives, so they are marshalled even when never
			 * set, as false.
			 */
			private boolean enabled;
			private String requiredClientCapabilities;
			private String indices;
			private String createTime;
			private String tableSpaceRef;
			private String keyFieldsCsv;
			private String tableStatusMessage;
			/**
			 * The element is named isSystemTable after this field, and its setter is
			 * setIsSystemTable rather than setSystemTable.
			 */
			private boolean isSystemTable;
			private String filter;
			/**
			 * Left out of the XML unless set; when set, it holds repeated fieldInterpretation
			 * elements.
			 */
			private TableSemanticInterpretation tableSemanticInterpretation;

			public String getId() { return id; }
			public void setId(String v) { id = v; }
			public String getSchemaXml() { return schemaXml; }
			public void setSchemaXml(String v) { schemaXml = v; }
			public SchemaType getSchema() { return schema; }
			public void setSchema(SchemaType v) { schema = v; }
			public String getDescription() { return description; }
			public void setDescription(String v) { description = v; }
			public String getGroup() { return group; }
			public void setGroup(String v) { group = v; }
			public String getShortDescription() { return shortDescription; }
			public void setShortDescription(String v) { shortDescription = v; }
			public String getQueryLanguages() { return queryLanguages; }
			public void setQueryLanguages(String v) { queryLanguages = v; }
			public String getCapabilities() { return capabilities; }
			public void setCapabilities(String v) { capabilities = v; }
			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean v) { enabled = v; }
			/**
			 * requiredClientCapabilities, createTime, tableSpaceRef, tableStatusMessage and filter
			 * have only setters here: they are written for the client and not read back.
			 */
			public void setRequiredClientCapabilities(String v) { requiredClientCapabilities = v; }
			public String getIndices() { return indices; }
			public void setIndices(String v) { indices = v; }
			public void setCreateTime(String v) { createTime = v; }
			public void setTableSpaceRef(String v) { tableSpaceRef = v; }
			public String getKeyFieldsCsv() { return keyFieldsCsv; }
			public void setKeyFieldsCsv(String v) { keyFieldsCsv = v; }
			public void setTableStatusMessage(String v) { tableStatusMessage = v; }
			public boolean isSystemTable() { return isSystemTable; }
			public void setIsSystemTable(boolean v) { isSystemTable = v; }
			public void setFilter(String v) { filter = v; }
			public TableSemanticInterpretation getTableSemanticInterpretation() { return tableSemanticInterpretation; }
			public void setTableSemanticInterpretation(TableSemanticInterpretation v) { tableSemanticInterpretation = v; }

			/** The semantic interpretations of the table's fields. */
			@XmlAccessorType(XmlAccessType.FIELD)
			public static class TableSemanticInterpretation {
				private List<FieldInterpretationType> fieldInterpretation;

				public List<FieldInterpretationType> getFieldInterpretation() {
					if (fieldInterpretation == null) fieldInterpretation = new ArrayList<>();
					return fieldInterpretation;
				}
			}
		}
	}
}
