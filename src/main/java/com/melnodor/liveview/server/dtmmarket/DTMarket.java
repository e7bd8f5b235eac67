package com.melnodor.liveview.server.dtmmarket;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Shutdown;
import com.melnodor.liveview.client.ConnectionConfig;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.SnapshotResult;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.internal.protocol.jaxb.ServerState;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.table.system.ClusterTable;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.LiveSet;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.liveview.server.util.Swallow;
import com.melnodor.sb.TupleException;
import com.tibco.ep.dtm.discovery.Browse;
import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IBrowseMonitor;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Lookup;
import com.tibco.ep.dtm.discovery.Publish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class is used for access to a TIBCO DTM LiveView Cluster. It initializes the registration (via registering the Service & adding the ability to register Service Providers)
 * 
 */
public class DTMarket {
	/**
	 * pollster runs doWork to poll managed objects, and pollster2 runs doServiceWork for service
	 * discovery. Both are null when DTM is not enabled.
	 */
	private final Thread pollster, pollster2;
	@SuppressWarnings("rawtypes")
	private final Map<Class, DispatchInfo<?>> work = new ConcurrentHashMap<>();
	private static final Logger logger = LoggerFactory.getLogger(DTMarket.class);
	/**
	 * Keyed by service record type string. SBMonitor ignores discovered records whose type has no
	 * entry here.
	 */
	private final Map<String, Dispatch2Info<?>> work2 = new ConcurrentHashMap<>();
	private final LDMServerSD mkt2;
	private final LDMServer mkt;
	private final LiveSet<MarketHATable> marketMapped = new LiveSet<>();
	private final String uri;
	private final Bear bear = new Bear();
	private static DTMarket beanInst;

	/**
	 * Returns the last constructed instance. Until one exists, it falls back to the Spring bean
	 * named "marketObject".
	 */
	public static DTMarket getInstance(){
		if(beanInst == null){
			beanInst=SpringUtil.get(DTMarket.class, "marketObject");
		}
		return beanInst;
	}
	/**
	 * Constructor for DTMarket; this is one of the places which configures this LiveView node
	 * @param port
	 * @param sslPort
	 * @param sslOnly
	 */
	public DTMarket(final int port, final int sslPort, final boolean sslOnly) {
		// Build our own URI, publish our service record and start the polling threads

		if ((beanInst != null) && Dtm.isEnabled()) {
				// A second instance is rejected only when DTM is enabled. Otherwise each new
				// instance replaces beanInst.
				throw new IllegalStateException("Only one market is allowed per JVM");
		}
		// A port of -1 means the default 10080. The SSL port replaces it only when sslOnly is set
		// and sslPort is not negative, and then the scheme becomes "lvs".
		int prefport = (port == -1) ? 10080 : port;
		String scheme = "lv";
		if (sslPort > -1 && sslOnly) {
			prefport = sslPort;
			scheme = "lvs";
		}
		String authHash = LiveViewProperties.Cluster.PEERING_AUTH;
		String authSep = (authHash.length() > 0) ? "@" : "";
		this.uri = String.format("%s://%s%s%s:%d", scheme, authHash, authSep, Util.getHostName(), prefport);
		logger.info("We are configured to be on {}", Util.declassifyURI(this.uri));
		if (Dtm.isEnabled()) {
			this.mkt2 = new LDMServerSD(uri, Dtm.getNodeName().orElse(null), LDMServerSD.ServerType.DATA_AND_SERVICE, null);
			// The helper type must be registered before browsing starts, or SBMonitor would drop
			// records of this type.
			this.work2.put(mkt2.getSrHelper().getType(), new DTMarket.Dispatch2Info<LDMServerSD>(mkt2.getSrHelper()));
			
			// Seeds the helper's cache with this node's own record.
			Dtm.run(()->{publishUs(mkt2);});
			// mkt is the LDMServer that addProvider passes to each builder.
			this.mkt = Dtm.run(()-> new LDMServer(uri, (f,s)->""));
			// Both threads are daemons so they never keep the JVM alive on their own.
			this.pollster = new Thread(this::doWork);
			this.pollster.setDaemon(true);
			this.pollster.start();
			this.pollster2 = new Thread(this::doServiceWork);
			this.pollster2.setDaemon(true);
			this.pollster2.start();
		} else {
			this.mkt2 = null;
			this.mkt = null;
			this.pollster = null;
			this.pollster2 = null;
		}
		beanInst = this;
	}
	/**
	 * This method returns the URI of this instance.
	 * @return
	 */
	public String getUri() {
		return this.uri;
	}
	/**
	 * This method returns information on this instance; this is publication information 
	 * @return
	 */
	public LDMServerSD getOurLdm(){
		return mkt2;
	}

	/**
	 * A node joining switches back to fast polling and wakes the poller at once.
	 */
	private void onAdd(String nodeName) {
		bear.setFast();
		bear.pokeWithStick();
		return;
	}

	/**
	 * A node leaving only wakes the poller; the poll speed is unchanged.
	 */
	private void onRm(String nodeName) {
		bear.pokeWithStick();
	}
	/**
	 * This method returns the query scope used for LDM lookups
	 * @return
	 */
	public QueryScope getLDMScope(){
		return QueryScope.QUERY_CLUSTER;
	}
	/**
	 * This method returns the query scope used for LDM lookups; the subscopes are ignored
	 */
	public QueryScope getLDMScope(String... subscopes){
		return QueryScope.QUERY_CLUSTER;
	}
	private void doWork() {
		{
			try {
				// MarketWatcher is given onAdd and onRm, which are the only callers that wake the
				// bear early.
				Dtm.run(() -> new MarketWatcher(this::onAdd, this::onRm));
				// Wait out server creation
				while(!Swallow.exception(()->SpringUtil.getLiveViewServer()).isPresent()){
					Thread.sleep(100);
				}
				
				while (!this.pollster.isInterrupted()) {
					this.bear.hibernate();
					try{
						// One failure aborts the rest of this round; the remaining classes wait
						// for the next wake-up.
						for(DispatchInfo<?> d : this.work.values()){
							Dtm.run("Polling Threads", d::work);
						}	
					}catch(Throwable t){
						LiveViewServer lvs=null;
						try{
							lvs = SpringUtil.getLiveViewServer();
						}catch(IllegalStateException i){
							// It's not available
						}
						// While the server is running, errors are logged and polling continues. If
						// the server is missing or STOPPED, the thread ends.
						if((lvs != null) && ((lvs.getState() != ServerState.STOPPED))){
							logger.error("The local market object gave an error, please try restarting",t);
							// Do not escape
						}else{
							logger.debug("Error when shutting down the market object",t);
							// We are shutting down (to a degree) so escape
							return;
						}
					}	
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag.
				this.pollster.interrupt();
			}
		}
	}
	/**
	 * Servers whose table-group query failed; doServiceWork retries them. Changes happen only
	 * inside synchronized onItemAdd; a concurrent set, as the retry loop copies it unsynchronized.
	 */
	private Set<LDMServerSD> failedServers = ConcurrentHashMap.newKeySet();
	/**
	 * Synchronized because the discovery listener and the retry loop both call it.
	 */
	private synchronized void onItemAdd(LDMServerSD srv){
		try{
			if(srv.type == LDMServerSD.ServerType.DATA_AND_SERVICE) {
				// Find out the table groups!
				ConnectionConfig cc = new ConnectionConfig();
				cc.setUri(srv.lvUri);
				// Credentials come from system properties and are null when unset.
				cc.setUsername(com.melnodor.sb.util.Util.getSystemProperty("liveview.internal.username", null));
				cc.setPassword(com.melnodor.sb.util.Util.getSystemProperty("liveview.internal.password", null));
				LiveViewConnection conn = LiveViewConnectionFactory.getConnection(cc);
				try {
					QueryConfig qc = new QueryConfig();
					// Each matching LVNodeInfo row names one local table group in its Detail field.
					qc.setQuery("LVNodeInfo", "Category=='TableGroup' and Name=='Local'");
					SnapshotResult res = conn.executeSnapshotQuery(qc);
					while(res.hasNext()){
						String group = res.next().getString("Detail");
						// Record each table group served at that site
						MarketHATable groupTable = new MarketHATable(null, group, srv);
						this.marketMapped.add(groupTable);
					}
				} finally {
					conn.close();
				}
			}else {
				// Not a LiveView site -- do not search for loaded table groups
			}
			// Any success, including a SERVICE_ONLY record, takes the server off the retry list.
			this.failedServers.remove(srv);
		}catch(LiveViewException | TupleException | NoSuchElementException e){
			// These are connection failures and are expected * we will retry in the future! *
			// Log them if our initialization succedded! Othewise probably just trace-able issue (might be a deploy snag)
			if(this.initializedServer != null){
				// Retry noise is logged at info only once this server has STARTED; before that it
				// goes to debug.
				if(this.initializedServer.getState()==ServerState.STARTED){
					logger.info("Exception for {} from {}: {}",srv.lvUri, srv.nodeName, e.toString());
				}else{
					logger.debug("Exception connecting to {} from {}: {} (Will retry)",srv.lvUri, srv.nodeName, e);
				}
			}else{
				logger.debug("Exception connecting to {} from {}: {} (Will retry)",srv.lvUri, srv.nodeName, e);
			}
			// A set, so a server equal by LDMServerSD.equals is queued only once.
			this.failedServers.add(srv);
			return;
		}
	}
	private void doServiceWork() {
		{
			try {
				// Register listeners before the post fill !
				this.work2.get(mkt2.getSrHelper().getType()).s.addListener((srv)->{onItemAdd((LDMServerSD)srv);}, (srv)->{});
				{
				// Wait out server creation
				while(!Swallow.exception(()->SpringUtil.getLiveViewServer()).isPresent()){
					Thread.sleep(100);
				}
				

				// Start browsing for service records
				try {
					Lookup lookup = ContextFactory.createLookup(1000L);
					HashMap<String, String> filters = new HashMap<>();
					// The filter is the node name from its last dot on, dot included: "A.cluster"
					// gives ".cluster".
					filters.put("name", mkt2.nodeName.substring(mkt2.nodeName.lastIndexOf('.')));
					Browse browse = new Browse(lookup, new SBMonitor());
					browse.start(Optional.of(filters), Optional.empty());
				} catch (DiscoveryException e) {
					logger.warn("Service discovery encountered issue",e);
					// The thread ends here, so failed servers are never retried.
					throw new RuntimeException(e);
				}

				}
				// Thread.interrupted clears the flag as it reads it.
				while(!Thread.interrupted()){
					// Retry connecting to failed
					List<LDMServerSD> toRetry = new ArrayList<>(failedServers);
					for(LDMServerSD trynow : toRetry){
						onItemAdd(trynow);
					}
					// The default interval is 20000 ms.
					Thread.sleep(com.melnodor.sb.util.Util.getIntSystemProperty("liveview.server.servicereconnect.interval", 20000));
				}}
			 catch (InterruptedException e) {
				// Interruption here also interrupts the polling thread.
				this.pollster.interrupt();
			}
		}

	}

	/**
	 * This subclass is used for noting LiveView platforms which exist in this
	 * JVM or this TIBCO DTM Service Discovery realm
	 *
	 */
	public class SBMonitor implements IBrowseMonitor {
		public void error(final DiscoveryException cause) {
			logger.warn("Service Discovery error", cause);
		}

		/**
		 * Add and change both go through deserialize; the helper decides whether the record is new
		 * or an update.
		 */
		public void serviceAdded(final IService service, final Map<String, String> watchedProperties) {
			String type = service.getType();
			logger.trace("Service browse found new of record of type '{}'", type);
			if (!DTMarket.this.work2.containsKey(type)) {
				return;
			}
			logger.trace("Service browse now adding record '{}'", service.getName());
			DTMarket.this.work2.get(type).deserialize(service);
		}

		public void serviceChanged(final IService service, final Map<String, String> newValues,
				final Map<String, String> previousValues) {
			String type = service.getType();
			logger.trace("Service browse found update of record of type '{}'", type);
			if (!DTMarket.this.work2.containsKey(type)) {
				return;
			}
			logger.trace("Service browse now updating record '{}'", service.getName());
			DTMarket.this.work2.get(type).deserialize(service);
		}

		public void serviceRemoved(final IService service) {
			String type = service.getType();
			logger.trace("Service browse found removal of record of type '{}'", type);
			if (!DTMarket.this.work2.containsKey(type)) {
				return;
			}
			logger.debug("Service browse now removing record '{}'", service.getName());
			// The type was checked above, so the helper yields a record. Every table entry served
			// by that record is dropped.
			Object o = DTMarket.this.work2.get(type).remove(service);
			if (o != null) {
				DTMarket.this.marketMapped.removeIf((x)->x.serverget().equals(o));
			}
		}
	}

	/**
	 * This method is used to add a Service Provider to this DTM Service node.
	 * The provider is deleted on exit; its class is polled on another thread.
	 * 
	 * @param builder
	 * @return
	 */
	public <T extends TransientPanicable> T addProvider(final LDMServer.ProviderBuilder<T> builder) {
		// The provider is built in a transaction and scheduled for deletion at shutdown.
		T provider = Dtm.run(()-> {T i = builder.build(this.mkt);
			Shutdown.deleteOnExit(i);
			return i;});
		Class<T> s = builder.getExtender();
		// Only the first registration of a class cleans up stale cluster instances of it.
		if (work.putIfAbsent(s, new DispatchInfo<T>(s)) == null) {
			Dtm.run(()->{cleanupClasses(s);});
		}
		return provider;
	}

	

	/**
	 * This method is used to publish a table available (preloaded) locally to
	 * this DTM node
	 * 
	 * @param group
	 * @param table
	 */
	public void publishTableGroup(final String group, final String table) {
		// Until transitionToStartup, entries only accumulate in tableGroupList; afterwards they
		// are upserted into the ClusterTable.
		tableGroupPublisher
				.accept(new ClusterTable.ClusterInfo("TableGroup", "Local", group).value(Util.declassifyURI(this.mkt2.lvUri)).info(this.mkt2.nodeName));
	}

	private List<ClusterTable.ClusterInfo> tableGroupList = new ArrayList<>();
	private Consumer<ClusterTable.ClusterInfo> tableGroupPublisher = (x) -> this.tableGroupList.add(x);
	private LiveViewServer initializedServer = null;

	/**
	 * This method is used to switch publication away from a local list of
	 * table groups to publishing into the server's ClusterTable.
	 * 
	 * @param inst
	 * @return the table groups collected so far
	 */
	public List<ClusterTable.ClusterInfo> transitionToStartup(final LiveViewServer inst) {
		// Entries collected earlier are not upserted here; they are only returned.
		// initializedServer also sets the log level in onItemAdd.
		this.tableGroupPublisher = (x) -> {
			inst.getClusterTable().upsert(x);
		};
		this.initializedServer = inst;
		return this.tableGroupList;
	}

	/**
	 * This method is used to publish a ServiceRecord
	 * 
	 * @param sr
	 */
	public <T extends ServiceRecord<T>> void publishUs(final T sr) {
		ServiceRecordHelper<T> sh = sr.getSrHelper();
		try {
			// A publish failure is only logged, never rethrown.
			sh.serialize(new Publish(), sr);
		} catch (DiscoveryException e) {
			logger.warn("Failed to publish dtmarket service record: {}", sr, e);
		}

	}

	/**
	 * Registers a provider class for polling, cleaning up its stale instances the first time
	 * 
	 * @param s
	 */
	public <T extends TransientPanicable> void informProvider(final Class<T> s) {
		if (work.putIfAbsent(s, new DispatchInfo<T>(s)) == null) {
			Dtm.run(()->{cleanupClasses(s);});
		}
	}

	private <T extends TransientPanicable> void cleanupClasses(final Class<T> s) {
		// Delete the ones which look to be dead
		if (s == LDMServer.class) {
			return;
		}
		// Each instance is probed twice, 200 ms apart. If both probes throw, it gets
		// tryPanic(true) and is then deleted.
		ManagedObject.extent(s, QueryScope.QUERY_CLUSTER, LockMode.NOLOCK).forEach((x) -> {
			try {
				x.tryPanic(false);
			} catch (IllegalStateException tu) {
				// Retry once, and delete the object if it fails again
				try{
					Swallow.exception(()->{Thread.sleep(200);});
					x.tryPanic(false);
					logger.warn("Got an error the first time we accessed an object, succeded on the second try");
				}catch(IllegalStateException t){
					try {
						x.tryPanic(true);
					} catch (IllegalStateException tw) {
						// Intentionally nop
					}
					logger.info("Cleaning up of class {} caused a delete to occur",s.getName());
					ManagedObject.delete(x);
				}
		}
	});
	}

	/**
	 * Get a read-only view of the providers of the given class
	 * 
	 * @param type
	 */
	public <T extends TransientPanicable> LiveSet<T> getProviders(final Class<T> type) {
		// The type must already be registered by addProvider or informProvider; otherwise work.get
		// returns null.
		return (LiveSet<T>) this.work.get(type).s.getReadOnlyView();
	}
	/**
	 * Get an active view of the LiveSet of assigned tables 
	 * @return
	 */
	public LiveSet<MarketHATable> getTables(){
		return this.marketMapped;		
	}
	public LiveSet<LDMServerSD> getLdms(){
		// Requires DTM to be enabled, since mkt2 is otherwise null.
		return (LiveSet<LDMServerSD>) work2.get(mkt2.getSrHelper().getType()).s.getReadOnlyView(); 
	}

	/**
	 * This class is used for pairing the type needed for serialization and the
	 * current state of the then being discovered first-class object.
	 * 
	 *
	 * @param <E>
	 */
	public static class DispatchInfo<E extends TransientPanicable> {
		public LiveSet<E> s;
		public Class<E> type;

		public DispatchInfo(final Class<E> work) {
			this.type = work;
			this.s = new LiveSet<>();
		}

		public void work() {
			// Sync s with the objects of this type currently alive in the DTM
			Set<E> tmp = new HashSet<>();
			ManagedObject.extent(this.type, DTMarket.getInstance().getLDMScope(type.getCanonicalName()), LockMode.NOLOCK).forEach(tmp::add);
			logger.trace("dispatch work for: {} shows we have {} items now", this.type.getName(), this.s.size());
			// retainAll then addAll, instead of replacing the set, so objects present in both
			// scans are never removed.
			this.s.retainAll(tmp);
			logger.trace("Scanned with {} keeps", this.s.size());
			this.s.addAll(tmp);
			logger.trace("Scanned with {} for the end", this.s.size());
		}
	}

	/**
	 * Utility class to deserialise IServices into ServiceRecord objects
	 *
	 * @param <E>
	 */
	public static class Dispatch2Info<E extends ServiceRecord<E>> {
		public LiveSet<E> s;
		public ServiceRecordHelper<E> helper;

		public Dispatch2Info(final ServiceRecordHelper<E> helper) {
			this.helper = helper;
			this.s = new LiveSet<>();
		}

		public E remove(final IService service) {
			// get throws NoSuchElementException when the helper yields nothing, e.g. for a foreign
			// type.
			E node = helper.deserialize(service).get();
			s.remove(node);
			return node;
		}

		public void deserialize(final IService service) {
			this.s.add(helper.deserialize(service).get());

		}
	}

	/**
	 * This subclass is used to group two changes outsiders
	 * would have, it groups:
	 * 
	 * 1) Need for quick response after a change request
	 * 
	 * 2) Need for regular scheduling, to ensure information gets picked up
	 * at the configured poll speed
	 * 
	 *
	 */
	public static class Bear {
		/**
		 * By default fast and slow polling are both 15000 ms, and the fast period lasts 300000 ms.
		 */
		private static final long fastPollSpeed = com.melnodor.sb.util.Util.getLongSystemProperty("liveview.cluster.fastPollSpeed", 15000);
		private static final long fastPollLength = com.melnodor.sb.util.Util.getLongSystemProperty("liveview.cluster.fastPollLength", 5 * 60 * 1000);
		private static final long slowPollSpeed = com.melnodor.sb.util.Util.getLongSystemProperty("liveview.cluster.slowPollSpeed", 15000);
		private Object self = new Object();
		private volatile long currentTimeout = fastPollSpeed;
		private volatile boolean requested = false;
		private volatile boolean inFast = true;
		private volatile long since = System.currentTimeMillis();

		/**
		 * Returns when poked or after currentTimeout. Early wake-ups wait out the rest: with a
		 * 15000 ms timeout and a wake-up at 4000 ms, it waits 11000 ms more.
		 */
		public void hibernate() throws InterruptedException {
			synchronized (this.self) {
				try {
					long remaining = this.currentTimeout;
					long currentTime = System.currentTimeMillis();
					while (!this.requested && remaining > 0) {
						Thread.currentThread().setName("Polling system hibernating for the next " + remaining);
						self.wait(remaining);
						long temp = System.currentTimeMillis();
						remaining -= (temp-currentTime);
						currentTime = temp;
					}
					// Drop to slow polling once the fast period has elapsed
					if (this.inFast) {
						currentTime = System.currentTimeMillis();
						// Drops to the slow speed once fastPollLength has passed since the last
						// setFast.
						if (currentTime - this.since >= fastPollLength) {
							this.inFast = false;
							this.currentTimeout = slowPollSpeed;
							this.since = currentTime;
						}
					}
				} finally {
					// A poke that arrives while the caller is working leaves requested set, so the
					// next hibernate returns at once.
					this.requested = false;
				}
			}
		}

		public void setSlow() {
			synchronized (this.self) {
				this.inFast = false;
				this.currentTimeout = slowPollSpeed;
				this.since = System.currentTimeMillis();
			}
		}

		public void setFast() {
			synchronized (this.self) {
				this.inFast = true;
				this.currentTimeout = fastPollSpeed;
				this.since = System.currentTimeMillis();
			}
		}

		public void pokeWithStick() {
			synchronized (this.self) {
				this.requested = true;
				this.self.notify();
			}
		}
	}


}
