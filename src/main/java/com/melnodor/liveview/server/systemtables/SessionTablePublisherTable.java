package com.melnodor.liveview.server.systemtables;

import static com.melnodor.liveview.server.systemtables.Fields.*;

import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Schema;

/** The schema of LVSessionPublishers: one row per session publisher. */
public final class SessionTablePublisherTable {
	private SessionTablePublisherTable() {
	}

	/** CQSInternalID, then the columns in the order table.system.SessionTablePublisherTable maps them. */
	public static Schema getSchema() {
		return AbstractObjectTable.getSchema("LVSessionPublishers",
			l("PID"), s("SID"), s("Username"), s("ClientInfo"), s("TableName"),
			s("PublisherName"), l("LastPublishedSN"), l("LastPersistedSN"), l("TotalPublished"), t("CreateTime"),
			t("LastPublishTime"), d("PublishRate"));
	}
}
