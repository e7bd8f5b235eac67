/*
 * Keeps one row per column of each cataloged table, keyed by table id and column name. Rows come
 * from a list of typed field descriptions through insert, or from a cataloged table's schema
 * through upsert. upsert reconciles the stored rows: it scans every row, updates the columns still
 * present, deletes the ones that are gone, then inserts what is left. delete removes every row
 * whose table name matches the table's id. The public mutators declared here are synchronized on
 * this instance.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.internal.protocol.jaxb.TypedFieldType;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.util.SemanticInterpretationList;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a system table that contains the columns of all the cataloged tables.
 */
public final class TableColumnsTable extends AbstractObjectTable<TableColumnsTable.TableField> {

	private static final String TABLE_NAME_FIELD_NAME = "TableName";
	private static final String COLUMN_NAME_FIELD_NAME = "ColumnName";
	Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	public TableColumnsTable() {
		super(com.melnodor.liveview.server.systemtables.TableColumnsTable.getSchema(), "LVTableColumns");
		setDescription("Table Column information including field names, types and descriptions");
		setShortDescription("Table Column information");
	}

	/**
	 * Adds one row per entry; a null list adds nothing.
	 */
	public synchronized void insert(String tableId, List<TypedFieldType> fieldList) {

		if (fieldList != null) {
			for (TypedFieldType ft : fieldList) {
				insert(new TableField(tableId, ft));
			}
		}
	}

	public synchronized void upsert(final CatalogedTable catalogedTable) {
		// Desired rows keyed by column name; entries are removed as stored rows match them, so
		// whatever remains afterwards is a new column.
		final Map<String, TableField> map = new HashMap<>();
		Map<String, SemanticInterpretationList> semanticInterpretationMap = catalogedTable.getSemanticInterpretationMap();
		final String tableId = catalogedTable.getId();

		for (Schema.Field field : catalogedTable.getSchema(false)) {
			// A column with an entry in the semantic interpretation map gets that entry's context
			// list; any other column gets a null list, which TableField still wraps.
			if (semanticInterpretationMap != null && semanticInterpretationMap.containsKey(field.getName()))
				map.put(field.getName(), new TableField(tableId, field, semanticInterpretationMap.get(field.getName())
						.getContextList()));
			else
				map.put(field.getName(), new TableField(tableId, field));
		}

		try {
			// Schema fields are looked up once, before the scan, rather than once per row.
			final Schema.Field tableNameField = getSchema().getField(TABLE_NAME_FIELD_NAME);
			final Schema.Field columnNameField = getSchema().getField(COLUMN_NAME_FIELD_NAME);
			
			actOnEach(new Actor() {
				@Override
				public boolean act(Long internalKey, Tuple tuple) throws Exception {
					// Rows belonging to other tables are left untouched.
					if (tuple.getString(tableNameField).equals(tableId)) {
						String columnName = tuple.getString(columnNameField);
						// table has a column by this name
						TableField tableField = map.remove(columnName);
						// Example: stored columns A and B with schema columns B and C gives A
						// deleted, B updated here, and C inserted after the scan.
						if (tableField == null) {
							// delete the column
							deleteByNaturalKey(makeNaturalKey(tableId, columnName));
						} else {
							// Update the field
							update(tableField);
						} 
					}
					return false;
				}
			});
			
			// map now contains all the NEW columns because we removed all the old ones.
			for (TableField tableField : map.values()) {
				insert(tableField);
			}

		} catch (Exception e) {
			// Any exception, including one thrown during the scan, is only logged; a failure in
			// the scan also skips the inserts of new columns.
			logger.error("insert:", e);
		}

	}

	public synchronized void delete(final CatalogedTable catalogedTable) {
		try {
			final Schema.Field tableNameField = getSchema().getField(TABLE_NAME_FIELD_NAME);
			final Schema.Field columnNameField = getSchema().getField(COLUMN_NAME_FIELD_NAME);
			final String tableId = catalogedTable.getId();
			
			actOnEach(new Actor() {
				@Override
				public boolean act(Long internalKey, Tuple tuple) throws Exception {
					if (tuple.getString(tableNameField).equals(tableId)) {
						String columnName = tuple.getString(columnNameField);
						deleteByNaturalKey(makeNaturalKey(tableId, columnName));
					}
					return false;
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getNaturalKey(TableField value) {
		return makeNaturalKey(value.tableId, value.getName());
	}
	
	/**
	 * Example: table "Orders" and column "Qty" give the key "Orders:Qty", which deleteByNaturalKey
	 * then uses to find the row.
	 */
	private static String makeNaturalKey(String tableId, String columnName) {
		return tableId + ":" + columnName;
	}

	@Override
	protected void map(int offset, Tuple tuple, TableField value) {
		try {
			tuple.setString(offset++, value.tableId);
			tuple.setString(offset++, value.getName());
			tuple.setString(offset++, value.getTypeName());
			tuple.setString(offset++, value.getName());
			tuple.setString(offset++, value.getDescription());
			tuple.setString(offset++, value.getSemanticInterpretationList().toString());
		} catch (TupleException e) {
			// The override cannot throw checked exceptions, so the tuple error is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Immutable description of one column row; getNaturalKey reads its tableId directly.
	 */
	final static class TableField {
		private final String tableId;
		private final String name;
		private final String typeName;
		private final String description;
		private final SemanticInterpretationList semanticInterpretationList;

		public TableField(String tableId, TypedFieldType ft) {
			// The interpretation is null when the typed field has none.
			this(tableId, ft.getName(), ft.getType().name(), ft.getDescription(),
					ft.getSemanticInterpretation() == null ? null : ft.getSemanticInterpretation().getInterpretation());
		}

		public TableField(String tableId, Schema.Field field) {
			this(tableId, field.getName(), field.getCompleteDataType().toHumanString(), field.getDescription(), null);
		}

		public TableField(String tableId, Schema.Field field, List<String> semanticInterpretationList) {
			this(tableId, field.getName(), field.getCompleteDataType().toHumanString(), field.getDescription(),
					semanticInterpretationList);
		}
		
		public TableField(String tableId, String name, String typeName, String description, List<String> semanticInterpretationList) {
			this.tableId = tableId;
			this.name = name;
			this.typeName = typeName;
			this.description = description;
			// Always wraps the list, even when it is null, so map can call toString on it without
			// a null check.
			this.semanticInterpretationList = new SemanticInterpretationList(semanticInterpretationList);	
		}

		public SemanticInterpretationList getSemanticInterpretationList() {
			return semanticInterpretationList;
		}

		public String getDescription() {
			return description;
		}

		public String getTypeName() {
			return typeName;
		}

		public String getName() {
			return name;
		}

	}

	@Override
	public String getNaturalKeyField() {
		// Names the two fields that together form the natural key, comma-joined.
		return TABLE_NAME_FIELD_NAME + "," + COLUMN_NAME_FIELD_NAME;
	}
	
	@Override
	protected void updateMetrics(TableField value, callerMethod caller) {}

}
