package com.melnodor.liveview.server.systemtables;

import static com.melnodor.liveview.server.systemtables.Fields.*;

import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Schema;

/** The schema of LVSessions: one row per client session. */
public final class SessionsTable {
	private SessionsTable() {
	}

	/** CQSInternalID, then the columns in the order table.system.SessionsTable maps them. */
	public static Schema getSchema() {
		return AbstractObjectTable.getSchema("LVSessions",
			s("SID"), s("Username"), s("Host"), i("QueryCount"), t("LastAccessTime"),
			s("LastRequest"), s("ClientInfo"), t("StartTime"), s("SessionType"), l("Timeout"));
	}
}
