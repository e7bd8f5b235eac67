/*
 * Boots the server from a project folder and tears it down. start runs in a fixed order: security
 * manager and query parser, shared registry entries, engine connection pool, catalog, metadata
 * store with a one-time import, table providers, cluster rows, and finally the HTTP server with
 * the protocol and metadata servlets and any user web app folders. state moves from STARTING to
 * STARTED when start completes. stop sets it to STOPPED once, so a repeated stop does nothing. A
 * thread-local holds the session of the request on the current thread for the static capability
 * checks.
 */
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.internal.protocol.jaxb.ServerState;
import com.melnodor.liveview.server.alert.ActionProcessor;
import com.melnodor.liveview.server.core.session.AbstractSession;
import com.melnodor.liveview.server.core.web.MetadataServlet;
import com.melnodor.liveview.server.core.web.ProtocolServlet;
import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.persistence.PersistentStoreFactory;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;
import com.melnodor.liveview.server.persistence.store.dtm.DTMPersistentStoreFactory;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.liveview.server.table.plugin.TableProviderManager;
import com.melnodor.liveview.server.table.system.ClusterTable;
import com.melnodor.liveview.server.util.DTMUtil;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.client.ClientSettings;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LiveView server: loads a project folder, hosts its tables and serves clients over HTTP.
 * Usage: {@code LiveViewServer <project folder>}; settings are system properties.
 */
public class LiveViewServer {
	private static final Logger LOG = LoggerFactory.getLogger(LiveViewServer.class);

	public static final String VERSION = "1.0.0.0";
	/**
	 * These are system property keys. The port defaults to 10080, the engine URI has a local
	 * default, and the web app folders default to lv-user-webapps under the project folder.
	 */
	public static final String PROP_PORT = "liveview.port";
	public static final String PROP_SB_URI = "liveview.sb.uri";
	public static final String PROP_DEFAULT_URL = "liveview.default.url";
	public static final String PROP_WEBAPP_DIRS = "liveview.webapps.dirs";

	/**
	 * Per thread, so each request thread sees its own session. It is cleared by passing null to
	 * setAbstractSession, or a reused thread keeps the previous session.
	 */
	private static final ThreadLocal<AbstractSession> CURRENT_SESSION = new ThreadLocal<>();

	private final File projectHome;
	/**
	 * Read once, when the server object is created, so later property changes are not seen.
	 */
	private final String engineUri = System.getProperty(PROP_SB_URI, "sb://localhost:10000");
	private PersistentStoreFactory storeFactory;
	/**
	 * Volatile, so getState on any thread sees the value last written by start or stop.
	 */
	private volatile ServerState state = ServerState.STARTING;
	private StreamBaseConnectionPool pool;
	private DefaultCatalog catalog;
	private Server jetty;

	public LiveViewServer(File projectHome) {
		this.projectHome = projectHome;
	}

	public static void main(String[] args) throws Exception {
		// Exit code 2 marks a usage error and 1 a failed start.
		if (args.length != 1) {
			System.err.println("usage: LiveViewServer <project folder>");
			System.exit(2);
		}
		LiveViewServer server = new LiveViewServer(new File(args[0]));
		// The hook calls stop on JVM shutdown, and stop returns at once if the server already
		// stopped.
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		try {
			server.start();
		} catch (Exception e) {
			LOG.error("The LiveView server failed to start", e);
			System.exit(1);
		}
		// Blocks the main thread until the HTTP server ends.
		server.jetty.join();
	}

	/** Loads the project, builds the catalog, metadata store and table providers, then serves HTTP. */
	public synchronized void start() throws Exception {
		// Installs the global security manager before anything else in start runs.
		SecurityUtils.setSecurityManager(new DefaultSecurityManager());
		Util.registerQueryParser();
		int port = Integer.getInteger(PROP_PORT, 10080);
		// Put in the shared registry ahead of the catalog and providers that are built next.
		SpringUtil.put(SpringUtil.LIVEVIEW_SERVER, this);
		DTMarket market = new DTMarket(port, -1, false);
		SpringUtil.put("marketObject", market);
		// Created before the catalog, which takes it. stop shuts it down.
		pool = new StreamBaseConnectionPool(10, 100, 100, new StreamBaseURI(engineUri), new ClientSettings());
		catalog = new DefaultCatalog(pool, new LiveViewServerConfig(projectHome.getPath()), market);
		MetadataHelper metadataHelper = new MetadataHelper();
		// The metadata store exists, and any initial import has run, before the providers start.
		buildMetadataStore(metadataHelper);
		TableProviderManager.get().startProviders();
		// Each row returned by the market's startup transition goes into the cluster table of the
		// catalog built above.
		market.transitionToStartup(this).forEach(getClusterTable()::upsert);
		// HTTP starts last, after the catalog and stores exist. STARTED is set only once it is up.
		startJetty(port, metadataHelper);
		state = ServerState.STARTED;
		LOG.info("LiveView server on port {} serves project {}", port, projectHome);
	}

	/** One store per LDMResources type behind one factory; an empty store imports the initial metadata. */
	private void buildMetadataStore(MetadataHelper helper) throws LiveViewException {
		// Asking the factory for every type's store up front means all of them exist before the
		// import checks them.
		PersistentStoreFactory factory = new DTMPersistentStoreFactory();
		for (LDMResources t : LDMResources.values()) {
			factory.getStore(t);
		}
		// Assigned before the import, so stop can stop the factory even if the import fails.
		storeFactory = factory;
		// Every LDMResources type is registered as exportable through this one factory.
		helper.registerExportableResources(Map.of(factory, Set.<ResourceType>of(LDMResources.values())));
		Dtm.run("Initial metadata", () -> {
			// one node of a cluster imports: the lock is held to the end of this transaction
			DTMUtil.lockResourceLoaderInSharedMemory("LiveViewMetadataLoader");
			try {
				// Any non-empty store means metadata already exists, so the whole import is
				// skipped. Only when every store is empty does the import run.
				for (LDMResources t : LDMResources.values()) {
					if (!factory.getStore(t).loadAll().isEmpty()) {
						return;
					}
				}
				String json = new LiveViewMetaDataProvider().getMetadata();
				// An empty provider result means there is nothing to import.
				if (!json.isEmpty()) {
					LOG.info("Initial metadata imported: {}", helper.ImportData(Collections.emptySet(), null, json));
				}
			} catch (LiveViewException e) {
				LOG.warn("Initial metadata import failed", e);
			}
		});
	}

	private void startJetty(int port, MetadataHelper metadataHelper) throws Exception {
		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setPort(port);
		jetty.addConnector(connector);
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		// Servlet sessions are off. The context serves only the protocol and metadata endpoints,
		// under /lv/client and /lv/metadata.
		ServletContextHandler lv = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		lv.setContextPath("/lv");
		lv.addServlet(new ServletHolder(new ProtocolServlet(catalog, engineUri)), "/client");
		lv.addServlet(new ServletHolder(new MetadataServlet(metadataHelper)), "/metadata");
		contexts.addHandler(lv);
		// The default-URL handler follows the contexts in the handler collection.
		jetty.setHandler(new HandlerCollection(contexts, DefaultURLSetting.getHandler(System.getProperty(PROP_DEFAULT_URL))));
		List<File> folders = new ArrayList<>();
		// The folder list is comma-separated. Entries are trimmed and those that are not
		// directories are skipped, so "a, missing" keeps only a.
		for (String dir : System.getProperty(PROP_WEBAPP_DIRS, new File(projectHome, "lv-user-webapps").getPath()).split(",")) {
			File f = new File(dir.trim());
			if (f.isDirectory()) {
				folders.add(f);
			}
		}
		// The deployer is added only when at least one folder exists. It deploys into the same
		// context collection that holds /lv.
		if (!folders.isEmpty()) {
			DeploymentManager deployer = new DeploymentManager();
			deployer.setContexts(contexts);
			deployer.addAppProvider(new LVUserWebAppsProvider(0, folders));
			jetty.addBean(deployer);
		}
		jetty.start();
	}

	/** Stops the table providers, the engine connections and HTTP. */
	public synchronized void stop() {
		// Returns at once on a repeated call, as when the shutdown hook runs after an explicit
		// stop.
		if (state == ServerState.STOPPED) {
			return;
		}
		state = ServerState.STOPPED;
		// Order: providers, then the engine pool, then the metadata store, then HTTP.
		TableProviderManager.get().stopProviders();
		// The null checks cover a stop after a start that failed partway.
		if (pool != null) {
			pool.shutdown();
		}
		// If stopping the store throws, the HTTP stop is skipped and the error is only logged.
		try {
			if (storeFactory != null) {
				storeFactory.stop();
			}
			if (jetty != null) {
				jetty.stop();
			}
		} catch (Exception e) {
			LOG.warn("Stopping failed", e);
		}
	}

	public ServerState getState() {
		return state;
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public ClusterTable getClusterTable() {
		return catalog.getClusterTable();
	}

	/** Reads a server resource as UTF-8 text: a file of the project folder, else the classpath. */
	public String readResource(String name) throws ResourceNotFoundException, IOException {
		// The whole stream is read into memory, and it is closed on success or failure.
		try (InputStream in = readResourceStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Opens a server resource: a file of the project folder, else the classpath. */
	public InputStream readResourceStream(String name) throws ResourceNotFoundException {
		// A project file with the given name wins over a classpath resource of the same name.
		File f = new File(projectHome, name);
		try {
			if (f.isFile()) {
				return new FileInputStream(f);
			}
		} catch (FileNotFoundException e) {
			LOG.debug("Cannot open {}", f, e);
		}
		InputStream in = LiveViewServer.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			// A name found in neither place is reported as ResourceNotFoundException.
			throw new ResourceNotFoundException(name);
		}
		return in;
	}

	/** Lists each alert rule's stats in LVAlertRulesStatus. */
	public void registerAlerts(List<Alert> alerts) {
		for (Alert alert : alerts) {
			// Each row's stats report no firings, since the rule is only registered.
			catalog.getAlertsTable().upsert(new ActionProcessor.AlertStats(alert));
		}
	}

	/** Serves requests of the given session on the calling thread; null ends it. */
	public static void setAbstractSession(AbstractSession session) {
		if (session == null) {
			// Removing the value drops the thread's entry instead of storing null.
			CURRENT_SESSION.remove();
		} else {
			CURRENT_SESSION.set(session);
		}
	}

	/** The session of the request being served, or null. */
	public static AbstractSession getAbstractSession() {
		return CURRENT_SESSION.get();
	}

	/** True when the session of the request being served has the capability. */
	public static boolean clientHasCapability(LiveViewClientCapability capability) {
		AbstractSession s = CURRENT_SESSION.get();
		// With no session on this thread, as outside a request, the answer is false.
		return s != null && s.getClientCapabilities().contains(capability);
	}
}
