package com.melnodor.liveview.server.systemtables;

import static com.melnodor.liveview.server.systemtables.Fields.*;

import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Schema;

/** The schema of LVTableColumns: one row per column of a cataloged table. */
public final class TableColumnsTable {
	private TableColumnsTable() {
	}

	/** CQSInternalID, then the columns in the order table.system.TableColumnsTable maps them. */
	public static Schema getSchema() {
		return AbstractObjectTable.getSchema("LVTableColumns",
			s("TableName"), s("ColumnName"), s("Type"), s("DisplayName"), s("Description"),
			s("SemanticInterpretations"));
	}
}
