package com.melnodor.liveview.client;

import com.melnodor.sb.util.Util;

/**
 * Settings read once from system properties, each with its default.
 */
public final class LiveViewProperties {
	private LiveViewProperties() {
	}

	/** Server behaviour. */
	public static final class Server {
		/** Run the services layer only: no data tables. */
		public static final boolean LIVEVIEW_SERVICES_ONLY = Util.getBooleanSystemProperty("liveview.services.only", false);
		/** How long a publisher status poll waits. */
		public static final long PUB_POLL_TIME_OUT_MILLIS = Util.getLongSystemProperty("liveview.publisher.poll.timeout.millis", 10000);
		/** Update LVSessionPublishers' sequence numbers as rows are published instead of from engine status. */
		public static final boolean PUB_SYS_TABLE_PUBLISHSN_UPDATE_INLINE = Util.getBooleanSystemProperty("liveview.publisher.systable.update.inline", false);
		/** LVSessionQueries shows the predicate as run (with row-level security) instead of as the user wrote it. */
		public static final boolean LIVEVIEW_SYSTEM_TABLE_VIEW_RLS_PREDICATE = Util.getBooleanSystemProperty("liveview.systemtable.view.rls.predicate", false);
		/** Table groups of the whole server, separated by ";". */
		public static final String SERVER_WIDE_TABLE_GROUPS = System.getProperty("liveview.server.table.groups", "");
		/** The redirect of "/" is prefixed with the server's scheme, host and port. */
		public static final boolean LIVEVIEW_SERVER_TCDS_ROOT = Util.getBooleanSystemProperty("liveview.server.tcds.root", false);
	}

	/** Metrics. */
	public static final class Metrics {
		/** Users (comma-separated) whose sessions are also counted in the filtered metrics; none when unset. */
		public static final String FILTERED_METRICS_USERS = System.getProperty("liveview.metrics.filtered.users");
		public static final boolean USE_METRICS = Util.getBooleanSystemProperty("liveview.metrics.enabled", true);
	}

	/** Clustering. */
	public static final class Cluster {
		/** The user-info part of this server's advertised lv:// URI; empty for none. */
		public static final String PEERING_AUTH = System.getProperty("liveview.cluster.peering.auth", "");
	}

	/** Alerts. */
	public static final class Alerts {
		/** Register imported alert rules on the server. */
		public static final boolean ALERTS_REGISTER_ON_IMPORT = Util.getBooleanSystemProperty("liveview.alerts.register.on.import", true);
	}

	/** The metadata store's initial contents. */
	public static final class SecondaryStorage {
		/** Folder of the initial metadata file; the server's resources when unset. */
		public static final String RESOURCE_FILE_LOCATION_FOR_INITIALIZING_STORE = System.getProperty("liveview.store.init.resource.location");
		/** Name of the initial metadata file; lvmetadata.json, then resources.json, when unset. */
		public static final String RESOURCE_FILE_FOR_INITIALIZING_STORE = System.getProperty("liveview.store.init.resource.file");
	}
}
