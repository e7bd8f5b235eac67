package com.melnodor.liveview.server.systemtables;

import static com.melnodor.liveview.server.systemtables.Fields.*;

import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Schema;

/** The schema of LVSessionQueries: one row per query of a session. */
public final class SessionQueriesTable {
	private SessionQueriesTable() {
	}

	/** CQSInternalID, then the columns in the order table.system.SessionQueriesTable maps them. */
	public static Schema getSchema() {
		return AbstractObjectTable.getSchema("LVSessionQueries",
			s("SID"), s("Username"), s("ClientInfo"), i("QID"), s("QueryType"),
			s("TableName"), s("Projection"), s("Predicate"), b("EndOfSnapshot"), l("SnapshotMillis"),
			s("Exception"), i("SnapshotAdds"), i("Added"), i("Updated"), i("Deleted"),
			i("Sent"), i("Pending"), s("RemoteURI"), s("ServerQID"));
	}
}
