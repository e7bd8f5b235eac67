/*
 * Publishes local node information as rows of a system table, one row per ClusterInfo. A
 * ClusterInfo is created with a category, name and detail, which together form its colon-joined
 * key, and is then filled through chained setters for value and information. map copies those five
 * strings and the time the object was built into the tuple, in schema order.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * Contains cluster status
 */
public final class ClusterTable extends AbstractObjectTable<ClusterTable.ClusterInfo> {
	
	/** Forms the Primary Key*/
	public static final String NATURAL_KEY_FIELDS = "Category,Name,Detail";
	
	public static final String CAT_CLUSTER = "Cluster";
	public static final String CAT_SYSTEM = "System";
	public static final String CAT_GC = "GC";
	public static final String CAT_JVM = "JVM";
	public static final String CAT_TABLEGROUP = "TableGroup";
	public static final String CAT_ALERTS = "Alerts";
	
	public static final String NAME_CORES = "Cores";
	public static final String NAME_HEAP = "Heap";
	public static final String NAME_OS = "OS";
	public static final String NAME_MEMORY = "Memory (MiB)";
	
	public static final String DETAIL_COUNT = "Count";
	public static final String DETAIL_LOADAVG = "LoadAvg";

	public ClusterTable() {
		super(com.melnodor.liveview.server.systemtables.ClusterTable.getSchema(), "LVNodeInfo");

		setDescription("Local node information");
		setShortDescription("Local node information");
	}
	
	@Override
	protected String getNaturalKey(ClusterInfo i) {
		// The key is "category:name:detail"; for example category "JVM", name "Heap" and detail
		// "Count" give "JVM:Heap:Count". A null part appears as "null", because that is how
		// String.format prints null.
		return i.getKey();
	}
	
	@Override
	public String getNaturalKeyField() {
		// Names the three key columns in the same order that getKey joins them.
		return NATURAL_KEY_FIELDS;
	}
	
	@Override
	protected void map(int offset, Tuple tuple, ClusterInfo i) {
		try {
			tuple.setString(offset++, i.getCategory());
			tuple.setString(offset++, i.getName());
			tuple.setString(offset++, i.getDetail());
			tuple.setString(offset++, i.getValue());
			tuple.setString(offset++, i.getInformation());
			// eventTime is fixed in the constructor, so this column records when the ClusterInfo
			// was built, not when it was mapped.
			tuple.setTimestamp(offset++, i.getEventTime());
		} catch (TupleException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	protected void updateMetrics(ClusterInfo value, callerMethod caller) {
		// nothing to update
	}
	
	/**
	 * The model for the Table
	 */
	public final static class ClusterInfo {

		/**
		 * Returned by getInformation and set through info().
		 */
		private String info;
		private String value;
		/**
		 * Stored as instance but read back through getDetail and set through detail().
		 */
		private String instance;
		private String category;
		private String name;
		private Timestamp eventTime;
		
		/**
		 * Each setter returns this so calls can chain after the constructor, for example new
		 * ClusterInfo(c, n, d).value(v).info(i).
		 */
		public ClusterInfo info(String info) {
			this.info = info;
			return this;
		}

		public ClusterInfo value(String value) {
			this.value = value;
			return this;
		}

		/**
		 * detail, category and name all feed getKey, so setting any of them changes the key this
		 * value maps to.
		 */
		public ClusterInfo detail(String instance) {
			this.instance = instance;
			return this;
		}

		public ClusterInfo category(String category) {
			this.category = category;
			return this;
		}

		public ClusterInfo name(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Creates the info with its natural key; the event time is set to now.
		 * @param category Category string for use as natural key
		 * @param name Name string for use as natural key
		 * @param instance Instance string for use as natural key
		 */
		public ClusterInfo(String category, String name, String instance) {
			this.instance = instance;
			this.category = category;
			this.name = name;
			this.eventTime = Timestamp.now();
		}

		public String getKey() {
			return String.format("%s:%s:%s", getCategory(), getName(), getDetail());
		}

		public String getName() {
			return name;
		}

		public String getCategory() {
			return category;
		}

		public String getDetail() {
			return instance;
		}

		public String getValue() {
			return value;
		}

		public String getInformation() {
			return info;
		}
		
		public Timestamp getEventTime() {
			return eventTime;
		}
	};
}
