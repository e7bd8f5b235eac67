/*
 * Keeps the served tables as rows of two system tables: one row per table in LVTables, and the
 * column rows of each table in LVTableColumns. Lookups by id are answered from LVTables. The
 * constructor catalogs the seven system tables as query-only entries in the system group, and only
 * then hands itself to the table provider manager, so providers get a catalog that already lists
 * them. Subclasses add configured tables through registerTable. upsert and delete are
 * synchronized, so the two system tables change together under the catalog's lock.
 */
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.Table.TableStatus;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.liveview.server.table.plugin.TableProviderManager;
import com.melnodor.liveview.server.table.system.AlertsTable;
import com.melnodor.liveview.server.table.system.ClusterTable;
import com.melnodor.liveview.server.table.system.SessionQueriesTable;
import com.melnodor.liveview.server.table.system.SessionTablePublisherTable;
import com.melnodor.liveview.server.table.system.SessionsTable;
import com.melnodor.liveview.server.table.system.TableColumnsTable;
import com.melnodor.liveview.server.table.system.TablesTable;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * A catalog that keeps its tables in the LVTables system table and their columns in LVTableColumns.
 * It makes the system tables and catalogs them too, in the sys group.
 */
public abstract class AbstractCatalog implements Catalog {
	/** What a data table of the engine can do. */
	private static final EnumSet<LiveViewTableCapability> DATA_TABLE_CAPABILITIES = EnumSet.of(
		LiveViewTableCapability.QUERY, LiveViewTableCapability.PUBLISH, LiveViewTableCapability.DELETE,
		LiveViewTableCapability.CAN_BE_EXTERNALLY_HOSTED);

	protected final LiveViewServerConfig config;
	protected final StreamBaseConnectionPool sbconnPool;
	/**
	 * Backs both the id lookups and the list of all tables, and is itself one of the cataloged
	 * system tables.
	 */
	private final TablesTable tablesTable = new TablesTable();
	private final TableColumnsTable tableColumnsTable = new TableColumnsTable();
	private final SessionsTable sessionsTable = new SessionsTable();
	private final SessionQueriesTable sessionQueriesTable = new SessionQueriesTable();
	private final SessionTablePublisherTable sessionTablePublisherTable = new SessionTablePublisherTable();
	private final ClusterTable clusterTable = new ClusterTable();
	private final AlertsTable alertsTable = new AlertsTable();

	protected AbstractCatalog(LiveViewServerConfig config, StreamBaseConnectionPool sbconnPool) {
		this.config = config;
		this.sbconnPool = sbconnPool;
		// Each system table is described by its own schema: the schema name becomes the id, and
		// the natural key string is split on commas, so "a,b" gives the keys a and b.
		for (AbstractObjectTable<?> t : Arrays.asList(tablesTable, tableColumnsTable, sessionsTable,
				sessionQueriesTable, sessionTablePublisherTable, clusterTable, alertsTable)) {
			// Each entry advertises only QUERY, unlike data tables, which also advertise PUBLISH,
			// DELETE and external hosting.
			upsert(new CatalogedTable(t.getSchema().getName())
				.setGroup(DefaultCatalog.SYSTEM_GROUP_NAME)
				.setDescription(t.getDescription())
				.setShortDescription(t.getShortDescription())
				.setSchema(t.getSchema())
				.setKeyFields(Arrays.asList(t.getNaturalKeyField().split(",")))
				.setCapabilities(EnumSet.of(LiveViewTableCapability.QUERY))
				.setIsSystemTable(true)
				.setRuntimeTable(t));
		}
		// Runs before any subclass constructor code, so at this point only what this constructor
		// set is in place.
		TableProviderManager.get().setCatalog(this);
	}

	/** Catalogs a table of a .lvconf file, served by the runtime table. */
	protected void registerTable(TableType tt, Table runtimeTable, TableStatus initialStatus) {
		// The config id serves as both the table id and the schema name. The capability set is
		// copied, so each entry owns its own EnumSet apart from the shared constant and from other
		// tables.
		upsert(new CatalogedTable(tt.getId())
			.setGroup(tt.getGroup())
			.setDescription(tt.getDescription())
			.setShortDescription(tt.getShortDescription())
			.setTableSpaceRef(tt.getTableSpaceRef())
			.setSchema(ConfigUtil.toSchema(tt.getId(), tt.getFields().getField()))
			.setKeyFields(ConfigUtil.getPrimaryKeyFields(tt))
			.setCapabilities(EnumSet.copyOf(DATA_TABLE_CAPABILITIES))
			.setStatus(initialStatus)
			.setRuntimeTable(runtimeTable));
	}

	/** Adds or replaces the table in LVTables and its columns in LVTableColumns. */
	public synchronized void upsert(CatalogedTable table) {
		// Both writes happen under the catalog lock, so an upsert and a delete cannot interleave
		// between the two tables.
		tablesTable.upsert(table);
		tableColumnsTable.upsert(table);
	}

	/** Removes the table and its columns. */
	public synchronized void delete(String id) {
		// The full entry is fetched first, because the column table needs it to find the rows to
		// remove. An unknown id is ignored.
		CatalogedTable table = tablesTable.get(id);
		if (table != null) {
			tablesTable.delete(table);
			tableColumnsTable.delete(table);
		}
	}

	@Override
	public CatalogedTable getCatalogedTable(String id) throws LiveViewException {
		// A null id goes straight to the not-found error without a lookup.
		CatalogedTable t = id == null ? null : tablesTable.get(id);
		if (t == null) {
			throw LiveViewExceptionType.TABLE_NOT_FOUND.error(id);
		}
		return t;
	}

	@Override
	public Collection<CatalogedTable> getCatalogedTables() {
		// The result comes from LVTables, so it includes the system tables as well as the
		// configured ones.
		return tablesTable.getTables();
	}

	public LiveViewServerConfig getConfig() {
		return config;
	}

	public TablesTable getTablesTable() {
		return tablesTable;
	}

	public SessionsTable getSessionsTable() {
		return sessionsTable;
	}

	public SessionQueriesTable getSessionQueriesTable() {
		return sessionQueriesTable;
	}

	public SessionTablePublisherTable getSessionTablePublisherTable() {
		return sessionTablePublisherTable;
	}

	public ClusterTable getClusterTable() {
		return clusterTable;
	}

	public AlertsTable getAlertsTable() {
		return alertsTable;
	}
}
