package com.melnodor.liveview.server.table.plugin;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.Table.TableStatus;
import com.melnodor.liveview.internal.protocol.jaxb.ExternalServerConnectionType;
import com.melnodor.liveview.server.core.AbstractCatalog;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.RemoteLiveViewListener;
import com.melnodor.liveview.server.table.system.TablesTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the table providers that external-server-connection files name. Each provider gets a control
 * that catalogs its tables; a provider whose data source drops is restarted.
 */
public final class TableProviderManager {
	private static final Logger LOG = LoggerFactory.getLogger(TableProviderManager.class);
	private static final TableProviderManager INSTANCE = new TableProviderManager();
	/** Parameter key of a table-name mapping rule: "regex=>replacement"; no replacement leaves the tables out. */
	private static final String PARAM_TABLE_MAP = "table-map";
	/** Parameter key of a filtered alias: "table|alias name format|predicate". */
	private static final String PARAM_FILTERED_ALIAS = "filtered-alias";
	/** Delay before a provider restart, per restart in a row. */
	private static final long RESTART_DELAY_MILLIS = 1000;

	private final List<Control> providers = new CopyOnWriteArrayList<>();
	/** Parent table id to the ids of the tables that filter it. */
	private final Map<String, Set<String>> dependents = new ConcurrentHashMap<>();
	private volatile AbstractCatalog catalog;
	private volatile boolean started;

	private TableProviderManager() {
	}

	public static TableProviderManager get() {
		return INSTANCE;
	}

	/** Sets the catalog that providers' tables go into. */
	public void setCatalog(AbstractCatalog catalog) {
		this.catalog = catalog;
	}

	/** The catalog's LVTables, null before there is a catalog. */
	public TablesTable getTablesTable() {
		return catalog == null ? null : catalog.getTablesTable();
	}

	/** The provider class of the connection: its type when that names a class, else the remote LiveView provider. */
	public static String getJavaClassname(ExternalServerConnectionType xserv) {
		String type = xserv.getType();
		return type == null || type.isBlank() || type.equalsIgnoreCase("liveview")
			? RemoteLiveViewListener.class.getName() : type.trim();
	}

	/**
	 * Creates the connection's provider by class name and initializes it with a control; starts it
	 * when the providers are started already.
	 * @param retries how many restarts in a row led to this add
	 */
	public void addTableProvider(ExternalServerConnectionType xserv, int retries) throws LiveViewException {
		add(xserv, retries, Set.of());
	}

	/** Adds the provider; it owns the given tables already, as a restarted provider does. */
	private void add(ExternalServerConnectionType xserv, int retries, Set<String> tables) throws LiveViewException {
		String className = getJavaClassname(xserv);
		TableProvider provider;
		try {
			provider = Class.forName(className).asSubclass(TableProvider.class).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw LiveViewExceptionType.TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS.error(e, className, "class: " + e);
		}
		Control control = new Control(xserv, provider, retries);
		control.tables.addAll(tables);
		TableProviderParameters parameters = parameters(xserv);
		provider.initialize(xserv.getId(), control, parameters, mapper(xserv.getId(), parameters));
		providers.add(control);
		if (started) {
			control.start();
		}
	}

	private static TableProviderParameters parameters(ExternalServerConnectionType xserv) {
		Map<String, List<String>> values = new LinkedHashMap<>();
		for (ExternalServerConnectionType.Parameter p : xserv.getParameters()) {
			values.computeIfAbsent(p.getKey(), k -> new ArrayList<>()).add(p.getValue() == null ? "" : p.getValue().trim());
		}
		return new TableProviderParameters(values);
	}

	private static TableNameMapper mapper(String id, TableProviderParameters parameters) throws LiveViewException {
		List<TableNameMapper.Rule> rules = new ArrayList<>();
		for (String v : parameters.getMultivalue(PARAM_TABLE_MAP)) {
			int at = v.indexOf("=>");
			if (at < 0) {
				throw LiveViewExceptionType.TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS.error(id, PARAM_TABLE_MAP + " " + v);
			}
			String replacement = v.substring(at + 2).trim();
			rules.add(new TableNameMapper.Rule(v.substring(0, at).trim(), replacement.isEmpty() ? null : replacement));
		}
		Map<String, TablePropertiesConfigurationWrapper> props = new HashMap<>();
		for (String v : parameters.getMultivalue(PARAM_FILTERED_ALIAS)) {
			String[] parts = v.split("\\|", 3);
			if (parts.length < 3) {
				throw LiveViewExceptionType.TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS.error(id, PARAM_FILTERED_ALIAS + " " + v);
			}
			props.computeIfAbsent(parts[0].trim(), k -> new TablePropertiesConfigurationWrapper(new ArrayList<>()))
				.getFilteredAliases().add(new TablePropertiesConfigurationWrapper.FilterdAlias(parts[1], parts[2].trim()));
		}
		return new TableNameMapper(rules, props);
	}

	/** Starts every added provider; later ones start when added. */
	public void startProviders() {
		started = true;
		providers.forEach(Control::start);
	}

	/** Shuts every provider down. */
	public void stopProviders() {
		started = false;
		providers.forEach(c -> c.provider.shutdown());
	}

	/** Records that the named table filters the parent, so that it goes when the parent goes. */
	public void addDependentTable(CatalogedTable parent, String name) {
		dependents.computeIfAbsent(parent.getId(), k -> ConcurrentHashMap.newKeySet()).add(name);
	}

	/** The control a provider catalogs its tables through. */
	private final class Control implements TableProviderControl {
		private final ExternalServerConnectionType xserv;
		private final TableProvider provider;
		private final Set<String> tables = ConcurrentHashMap.newKeySet();
		private final int retries;

		private Control(ExternalServerConnectionType xserv, TableProvider provider, int retries) {
			this.xserv = xserv;
			this.provider = provider;
			this.retries = retries;
		}

		private void start() {
			try {
				provider.start();
			} catch (LiveViewException e) {
				LOG.warn("Table provider '{}' failed to start: {}", xserv.getId(), e.getMessage());
				LOG.debug("start", e);
			}
		}

		/** Keeps the tables, disabled, for the restarted provider, which enables those it provides again. */
		@Override
		public void disableAllAndRestart() {
			providers.remove(this);
			provider.shutdown();
			for (CatalogedTable t : getTables()) {
				catalog.upsert(t.setStatus(TableStatus.DISABLED, "Table provider '" + xserv.getId() + "' is restarting"));
			}
			long delay = RESTART_DELAY_MILLIS * Math.min(retries + 1, 30);
			Thread restart = new Thread(() -> {
				try {
					Thread.sleep(delay);
					add(xserv, retries + 1, tables);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (LiveViewException e) {
					LOG.warn("Table provider '{}' could not restart: {}", xserv.getId(), e.getMessage());
				}
			}, "restart-" + xserv.getId());
			restart.setDaemon(true);
			restart.start();
		}

		@Override
		public CatalogedTable getTable(String remappedName) {
			return tables.contains(remappedName) ? catalog.getTablesTable().get(remappedName) : null;
		}

		@Override
		public Collection<CatalogedTable> getTables() {
			return tables.stream().map(catalog.getTablesTable()::get).filter(t -> t != null).collect(Collectors.toList());
		}

		@Override
		public void insert(CatalogedTable catalogedTable) {
			upsert(catalogedTable);
		}

		@Override
		public void update(CatalogedTable catalogedTable) {
			if (tables.contains(catalogedTable.getId())) {
				catalog.upsert(catalogedTable);
			}
		}

		@Override
		public void upsert(CatalogedTable catalogedTable) {
			tables.add(catalogedTable.getId());
			catalog.upsert(catalogedTable);
		}

		@Override
		public void delete(String remappedName) {
			if (tables.remove(remappedName)) {
				catalog.delete(remappedName);
				Set<String> deps = dependents.remove(remappedName);
				if (deps != null) {
					deps.forEach(this::delete);
				}
			}
		}
	}
}
