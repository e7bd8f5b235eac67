package com.melnodor.liveview.server.systemtables;

import static com.melnodor.liveview.server.systemtables.Fields.*;

import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Schema;

/** The schema of LVTables: one row per cataloged table. */
public final class TablesTable {
	private TablesTable() {
	}

	/** CQSInternalID, then the columns in the order table.system.TablesTable maps them. */
	public static Schema getSchema() {
		return AbstractObjectTable.getSchema("LVTables",
			s("Name"), s("TableGroup"), s("ShortDescription"), s("Description"), s("TableSpaceRef"),
			s("Capabilities"), s("QueryLanguages"), b("Enabled"), s("SchemaXml"), s("KeyFields"),
			s("RequiredClientCapabilities"), s("Indices"), s("Status"), s("StatusMessage"), b("IsSystemTable"),
			t("CreateTime"), s("PredicateFilter"), i("NumServers"), i("RejectedServers"), s("SemanticInterpretations"));
	}
}
