package com.melnodor.liveview.server.systemtables;

import static com.melnodor.liveview.server.systemtables.Fields.*;

import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Schema;

/** The schema of LVNodeInfo: facts about this node. */
public final class ClusterTable {
	private ClusterTable() {
	}

	/** CQSInternalID, then the columns in the order table.system.ClusterTable maps them. */
	public static Schema getSchema() {
		return AbstractObjectTable.getSchema("LVNodeInfo",
			s("Category"), s("Name"), s("Detail"), s("Value"), s("Information"),
			t("EventTime"));
	}
}
