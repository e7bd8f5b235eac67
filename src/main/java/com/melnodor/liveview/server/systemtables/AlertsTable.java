package com.melnodor.liveview.server.systemtables;

import static com.melnodor.liveview.server.systemtables.Fields.*;

import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Schema;

/** The schema of LVAlertRulesStatus: the status of each alert rule. */
public final class AlertsTable {
	private AlertsTable() {
	}

	/** CQSInternalID, then the columns in the order table.system.AlertsTable maps them. */
	public static Schema getSchema() {
		return AbstractObjectTable.getSchema("LVAlertRulesStatus",
			s("AlertRuleGUID"), s("AlertRuleName"), t("LastFired"), i("AlertsLastMinute"), b("Enabled"),
			s("Status"), s("ServerStatus"), s("AlertGroup"));
	}
}
