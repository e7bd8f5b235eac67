/*
 * Federates tables from one or more remote LiveView servers into the local table catalog, so a
 * client querying one local name is served by a pool of remote backends. Each server URI is
 * connected by a Reconnector that calls eachUri, which opens a LiveView connection and a
 * StreamBase connection pool and registers a TableControlListener for table-list events. Those
 * events drive upsertTable and removeTable, which keep per-server RemoteTable maps, hold a schema
 * vote among the servers, and update the catalog entry. Each query goes through a
 * RemoteProxyTable, which issues it to one live server chosen by a QueryIssueStrategy and reissues
 * it when servers join, fail or change schema. Shared maps are guarded by this object's monitor,
 * and queries awaiting reissue by a separate lock.
 */
package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.ConnectionConfig;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.LiveViewServerCapability;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.SemanticInterpretation;
import com.melnodor.liveview.client.TableListListener;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.client.internal.ws.AbstractLiveViewWebServiceConnection;
import com.melnodor.liveview.internal.protocol.jaxb.LiveViewConnectionInfo;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.dtmmarket.LDMServerSD;
import com.melnodor.liveview.server.dtmmarket.MarketHATable;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelImpl;
import com.melnodor.liveview.server.table.ha.QueryIssueStrategy;
import com.melnodor.liveview.server.table.ha.Reconnector;
import com.melnodor.liveview.server.table.ha.RemoteTable;
import com.melnodor.liveview.server.table.ha.RunningQuery;
import com.melnodor.liveview.server.table.plugin.TableNameMapper;
import com.melnodor.liveview.server.table.plugin.TablePropertiesConfigurationWrapper;
import com.melnodor.liveview.server.table.plugin.TableProvider;
import com.melnodor.liveview.server.table.plugin.TableProviderControl;
import com.melnodor.liveview.server.table.plugin.TableProviderManager;
import com.melnodor.liveview.server.table.plugin.TableProviderParameters;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.liveview.server.table.system.ClusterTable;
import com.melnodor.liveview.server.util.Box;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.LiveSet;
import com.melnodor.liveview.server.util.SemanticInterpretationList;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.liveview.server.util.Swallow;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.client.ClientSettings;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table provider that surfaces the tables of remote LiveView servers
 * into the local namespace.
 */

public class RemoteLiveViewListener implements TableProvider {
    private static final Logger LOG =
            LoggerFactory.getLogger(RemoteLiveViewListener.class);

    /**
     * Names of the credential parameters; start falls back to the liveview.internal system
     * properties when either is absent.
     */
    public static final String ARG_PASSWORD = "password";
    public static final String ARG_USERNAME = "username";

    /**
     * The uri parameter is read as a multi-value list, one entry per remote LiveView server;
     * table-group instead discovers peers through transactional memory.
     */
    public static final String ARG_URI = "uri";
    public static final String ARG_TABLE_GROUP = "table-group";

    /**
     * The maximum number of connections allowed in the {@link StreamBaseConnectionPool}.
     *
     * @see StreamBaseConnectionPool
     */
    public static final String ARG_MAX_CONNECTIONS = "liveview.streambase.connection.pool.max.connections";

    /**
     * Pool limits and the XML-RPC timeout are read on each eachUri call, so every per-server pool
     * gets the same settings.
     */
    public static final int DEFAULT_MAX_CONNECTIONS = 200;

    /**
     * The maximum number of queries allowed in a single connection in the {@link StreamBaseConnectionPool}.
     *
     * @see StreamBaseConnectionPool
     */
    public static final String ARG_QUERIES_PER_CONNECTION = "liveview.streambase.connection.pool.queries.per.connections";

    public static final int DEFAULT_QUERIES_PER_CONNECTION = 10000;

    /**
     * The maximum number of publishers allowed in a single connection in the {@link StreamBaseConnectionPool}.
     *
     * @see StreamBaseConnectionPool
     */
    public static final String ARG_PUBLISHERS_PER_CONNECTION = "liveview.streambase.connection.pool.publishers.per.connections";

    public static final int DEFAULT_PUBLISHERS_PER_CONNECTION = 10000;

    /**
     * The number of milliseconds to wait for an XmlRpc response before timing out the request.
     */
    public static final String ARG_XMLRPC_TIMEOUT_MILLIS = "liveview.streambase.connection.pool.connection.xmlrpc.timeout.millis";

    public static final int DEFAULT_XMLRPC_TIMEOUT_MILLIS = 5000;

    /**
     * The set of LiveViewTableCapability values which this instance
     * of RemoteLiveViewListener does not support.
     */
    private static EnumSet<LiveViewTableCapability> invalid =
            EnumSet.of(LiveViewTableCapability.CAN_BE_EXTERNALLY_HOSTED,
                    LiveViewTableCapability.PUBLISH,
                    LiveViewTableCapability.DELETE);

    /**
     * Provider id, also used as the prefix of each pool name.
     */
    private String id;
    private TableProviderControl control;
    private TableNameMapper mappings;

    /**
     * LiveView client connection per remote LiveView URI, filled only after eachUri succeeds and
     * cleared by cleanUpServer.
     */
    private Map<String, LiveViewConnection> allcons = new ConcurrentHashMap<String, LiveViewConnection>();
    /**
     * One StreamBase connection pool per remote LiveView URI, keyed the same way as allcons.
     */
    private Map<String, StreamBaseConnectionPool> streamBaseConnectionPools = new ConcurrentHashMap<String, StreamBaseConnectionPool>();
    /**
     * Per server URI, the client-side table description by original remote table name; read when
     * intersecting capabilities across servers.
     */
    private Map<String, Map<String, com.melnodor.liveview.client.Table>> lvTableRef = new ConcurrentHashMap<String, Map<String, com.melnodor.liveview.client.Table>>();

    private TableProviderParameters parameters;
    private List<String> lvUris;
    /**
     * Per server URI, the RemoteTable backing each original table name; a table served by N
     * servers appears in N inner maps.
     */
    private Map<String, Map<String, RemoteTable>> allTables = new ConcurrentHashMap<String, Map<String, RemoteTable>>();

    private QueryIssueStrategy strategy;
    private Reconnector reconnector;

    private String username;
    private String password;
    private String tableGroup;
    /**
     * Transactional-memory peer entries, set only when a table group is configured.
     */
    private LiveSet<MarketHATable> dtmPeerTables;

    @Override
    public void initialize(String id,
            TableProviderControl control,
            TableProviderParameters parameters,
            TableNameMapper mapper)
    throws LiveViewException {
        // Read before validation because a table group needs a local transactional-memory node.
        final LDMServerSD ldms = DTMarket.getInstance().getOurLdm();

        this.id = id;
        this.control = control;
        this.parameters = parameters;
        this.mappings = mapper;
        this.lvUris = parameters.getMultivalue(ARG_URI);
        this.tableGroup = parameters.getString(ARG_TABLE_GROUP, null);

        // At least one source of servers is required: a uri list or a table group.
        if (this.tableGroup == null && (this.lvUris == null || this.lvUris.size() < 1)) {
            throw LiveViewExceptionType.TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS.error(
                    RemoteLiveViewListener.class.getName(), ARG_URI);
        }

        if (this.tableGroup != null && ldms == null) {
            throw LiveViewExceptionType.TRANSACTIONAL_MEMORY_REQUIRED.error(id);
        }

        // An unset strategy and any unknown value both select BalancedStickySessions, which uses
        // the session id passed by tableQueryIssuer.
        switch (parameters.getString("strategy", "session-aware-balanced")) {
            case "preferred":
            case "preferred-server":
                this.strategy = new QueryIssueStrategy.PreferredServer();
                break;
            case "custom":
                try {
                    // Loads the class named by custom-strategy and requires it to be a
                    // QueryIssueStrategy subtype; a missing class, a wrong type or a failed
                    // instantiation is reported as a missing parameter.
                    Class< ? extends QueryIssueStrategy> c = Class.forName(
                            parameters.getString("custom-strategy", null))
                                    .asSubclass(QueryIssueStrategy.class);
                    this.strategy = c.newInstance();
                } catch (Exception e) {
                    throw LiveViewExceptionType.TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS.error(
                            RemoteLiveViewListener.class.getName(), e.getMessage());
                }
                if (parameters.getString("custom-strategy", null) == null) {
                    throw LiveViewExceptionType.TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS.error(
                            RemoteLiveViewListener.class.getName(), "custom-strategy");
                }
                break;
            case "balanced":
                this.strategy = new QueryIssueStrategy.Balanced();
                break;
            case "session-aware-balanced":
                this.strategy = new QueryIssueStrategy.BalancedStickySessions();
                break;
            default:
                this.strategy = new QueryIssueStrategy.BalancedStickySessions();
                LOG.warn("Unknown balancing strategy provided '{}'. Valid options are preferred, custom, or balanced",
                        parameters.getString("strategy", "balanced"));
                LOG.info("Defaulting to the 'balanced' strategy.");
        }
        this.strategy.init(parameters);

        // eachUri is the connect action for every URI. The failure callback logs only on odd
        // attempt counts above three, so the 5th, 7th, 9th and later odd failures warn, and the
        // first four stay silent.
        this.reconnector = new Reconnector(this::eachUri,
                (t, cnt, uri) -> {
                    if (cnt > 3 && cnt % 2 == 1) {
                        LOG.warn("For uri {}: {}", Util.declassifyURI(uri),
                                t.getMessage());
                    }
                });
    }

    @Override
    public void start() throws LiveViewException {
        // Credentials are resolved here rather than in initialize, so eachUri calls made from
        // start see them.
        this.username = this.parameters.getString(ARG_USERNAME,
                com.melnodor.sb.util.Util.getSystemProperty("liveview.internal.username", null));
        this.password = this.parameters.getString(ARG_PASSWORD,
                com.melnodor.sb.util.Util.getSystemProperty("liveview.internal.password", null));

        this.lvUris.forEach(uri -> this.reconnector.connectTo(uri));

        if (this.tableGroup != null) {
            final DTMarket dtm = DTMarket.getInstance();
            this.dtmPeerTables = dtm.getTables();

            // Peer URIs of the same group are collected inside Dtm.run, and the connections are
            // opened after that call returns; later membership changes arrive through dtmAdd and
            // dtmRemove.
            Arrays.stream(Dtm.run(() -> this.dtmPeerTables
                    .stream()
                    .filter(x -> this.tableGroup.equals(x.groupName))
                    .map(x -> x.serverget().lvUri)
                    .toArray(String[]::new))).forEach(this.reconnector::connectTo);

            this.dtmPeerTables.addListener(this::dtmAdd, this::dtmRemove);
        }
    }

    /**
     * Runs once the peer's server future completes. Only peers in this provider's group are
     * connected, but every added peer is recorded in the cluster table with its group and node
     * name.
     */
    private void dtmAdd(final MarketHATable tbl) {
        tbl.server
            .thenAccept(server -> {
                LOG.info("Transaction-enabled ADD of remote server: {}",
                        Util.declassifyURI(server.lvUri));
                if (tableGroup.equals(tbl.groupName)) {
                    this.reconnector.connectTo(server.lvUri);
                }
                SpringUtil.getLiveViewServer().getClusterTable().upsert(new ClusterTable.ClusterInfo(
                        "TableGroup", "Peer", Util.declassifyURI(server.lvUri)).value(tbl.groupName)
                        .info(server.nodeName));
            });
    }

    /**
     * Each step is wrapped on its own, so a failure while removing the URI from the Reconnector
     * still lets the server's tables be cleaned and the cluster-table row be deleted.
     */
    private void dtmRemove(final MarketHATable tbl) {
        tbl.server
            .thenAccept(server -> {
                try {
                this.reconnector.remove(server.lvUri);
                }
                catch (Throwable t) {
                    LOG.debug("Caught error while removing server uri", t);
                }
                try {
                this.cleanUpServer(server.lvUri);
                } catch (Throwable t) {
                    LOG.debug("Caught error while removing server", t);
                }
                LOG.info("Transaction-enabled removal of remote server: {}",
                        Util.declassifyURI(server.lvUri));
                SpringUtil.getLiveViewServer().getClusterTable().delete(new ClusterTable.ClusterInfo("TableGroup", "Peer", Util.declassifyURI(server.lvUri)));
            });
    }

    @Override
    public void shutdown() {
        // Iterates over snapshots of the pools and connections rather than over the live maps.
        new ArrayList<StreamBaseConnectionPool>(this.streamBaseConnectionPools.values()).forEach(p -> {
            p.shutdown();
        });
        new ArrayList<LiveViewConnection>(this.allcons.values()).forEach(LiveViewConnection::close);
    }

    /**
     * Counter appended to the provider id to give each pool a distinct name, for example id-0 and
     * then id-1 on the next connect.
     */
    private int monotonic = 0;

    /**
     * Connect action called by the Reconnector; a thrown LiveViewException reports the attempt as
     * failed. Fresh table maps replace any earlier ones for this URI before connecting, so a
     * reconnect starts with no RemoteTables. Any connection event from the listener tears the
     * server down and schedules a reconnect through cleanUpServer.
     */
    private void eachUri(String lvUri)
    throws LiveViewException {
        final ConnectionConfig config = new ConnectionConfig();
        config.setUri(lvUri);

        if (this.username != null) config.setUsername(this.username);
        if (this.password != null) config.setPassword(this.password);

        config.setListener(event -> cleanUpServer(lvUri));

        synchronized (this) {
            allTables.put(lvUri, new ConcurrentHashMap<String, RemoteTable>());
            lvTableRef.put(lvUri, new ConcurrentHashMap<String, com.melnodor.liveview.client.Table>());
        }
        final LiveViewConnection connection = LiveViewConnectionFactory.getConnection(config);
        LOG.info("Remotely hosting LiveView Server at {}", Util.declassifyURI(lvUri));
        // A server without external-hosting capability, or one that reports no StreamBase URI,
        // cannot back tables; the connection is closed before throwing so it is not leaked.
        if (!connection.hasCapability(LiveViewServerCapability.ExternalLiveViewHosting.class)) {
            connection.close();
            throw LiveViewExceptionType.REMOTE_LIVEVIEW_SERVER_DOES_NOT_SUPPORT_EXTERNAL_HOSTING.error(lvUri);
        }
        assert connection instanceof AbstractLiveViewWebServiceConnection;
        LiveViewConnectionInfo connectionInfo = ((AbstractLiveViewWebServiceConnection) connection).getLiveViewConnectionInfo();
        String sbUri = connectionInfo.getServerURI();
        if (sbUri == null) {
            connection.close();
            throw LiveViewExceptionType.REMOTE_LIVEVIEW_SERVER_DOES_NOT_SUPPORT_EXTERNAL_HOSTING.error(lvUri);
        }

        final int maxConnections = this.parameters.getInt(ARG_MAX_CONNECTIONS, DEFAULT_MAX_CONNECTIONS);
        final int queriesPerConnection = this.parameters.getInt(ARG_QUERIES_PER_CONNECTION, DEFAULT_QUERIES_PER_CONNECTION);
        final int publishersPerConnection = this.parameters.getInt(ARG_PUBLISHERS_PER_CONNECTION, DEFAULT_PUBLISHERS_PER_CONNECTION);

        ClientSettings settings = new ClientSettings(false);
        settings.setXmlRpcTimeoutMS(this.parameters.getInt(ARG_XMLRPC_TIMEOUT_MILLIS, DEFAULT_XMLRPC_TIMEOUT_MILLIS));

        final TableControlListener listenerControl = new TableControlListener(lvUri);
        final StreamBaseConnectionPool pool;
        try {
            StreamBaseURI serverSBUri = new StreamBaseURI(sbUri);
            String host = serverSBUri.getHost();
            if ("localhost".equalsIgnoreCase(host)) {
                URI tempUri = new URI(lvUri);
                serverSBUri = new StreamBaseURI(tempUri.getHost(), serverSBUri.getPort());
            }
            LOG.info("CEP is established to be {} for LiveView server {}.",
                    serverSBUri.safeString(), Util.declassifyURI(lvUri));

            pool = new StreamBaseConnectionPool(listenerControl,
                    String.format("%s-%d", id, monotonic++),
                    maxConnections,
                    queriesPerConnection,
                    publishersPerConnection,
                    serverSBUri,
                    settings,
                    this.username,
                    this.password);
        } catch (URIException e) {
            connection.close();
            throw LiveViewExceptionType.REMOTE_LIVEVIEW_SERVER_DOES_NOT_SUPPORT_EXTERNAL_HOSTING.error(e, lvUri);
        } catch (URISyntaxException e) {
            connection.close();
            throw LiveViewExceptionType.REMOTE_LIVEVIEW_SERVER_DOES_NOT_SUPPORT_EXTERNAL_HOSTING.error(e, lvUri);
        }

        // The listener is registered only after the pool exists, because upsertTable builds
        // RemoteTables from streamBaseConnectionPools; the following puts complete the server's
        // registration.
        connection.registerTableListListener(listenerControl, true);

        streamBaseConnectionPools.put(lvUri, pool);
        allcons.put(lvUri, connection);
    }

    /**
     * Removes one server's backing of a table. If no server remains, the catalog entry is deleted;
     * otherwise the schema is re-voted when the removed table was in quorum or undecided, and the
     * catalog counts are refreshed. beforeRequorum runs only if that vote ends in a tie. Queries
     * collected by the vote are reissued at the end, outside the monitor.
     */
    private void removeTable(final String lvUri, final String tableName, final Runnable beforeRequorum) {
        LOG.debug("Removing server: {}{}", Util.declassifyURI(lvUri), tableName);
        final String remappedName = mappings.remap(tableName);
        final CatalogedTable catalogedTable = control.getTable(remappedName);
        // A table never cataloged, for example one skipped for a local name clash, has nothing to
        // remove.
        if (catalogedTable == null) {
            return;
        }
        long total;
        RemoteTable tbl = null;
        synchronized (this) {
            if (allTables.get(lvUri) != null) {
                tbl = allTables.get(lvUri).remove(tableName);
            }

            if (lvTableRef.get(lvUri) != null) {
                lvTableRef.get(lvUri).remove(tableName);
            }

            // Counted under the same lock as the removals so the result reflects this server's
            // table already being gone.
            total = getAllLiveTables(tableName).count();
        }
        if (total < 1L) {
            control.delete(remappedName);
        } else {
            synchronized (this) {
                if (tbl != null && !Boolean.FALSE.equals(tbl.isInQuorum())) {
                    catalogedTable.setSchema(schemaVote(tableName, catalogedTable.getSchema(true), catalogedTable, beforeRequorum));
                    final List<RemoteTable> liveTables = getLiveTables(tableName);
                    if (!liveTables.isEmpty()) {
                        // Descriptive attributes are copied from the first server still in quorum,
                        // so they follow a surviving backend rather than the removed one.
                        final com.melnodor.liveview.client.Table t = lvTableRef.get(liveTables.get(0).getServer()).get(tableName);
                        updateIntersectionAttributes(catalogedTable, t, true)
                            .setDescription(t.getDescription())
                            .setKeyFields(t.getKeyFields().stream().map(Schema.Field::getName).collect(Collectors.toList()))
                            .setShortDescription(t.getShortDescription());

                            final List<List<String>> indices = t.getIndices();
                            if (indices != null)
                                catalogedTable.setIndices(indices.stream()
                                        .map(in -> in.stream().collect(Collectors.joining(",")))
                                        .collect(Collectors.joining(";")));
                    }
                }

                final int sized = getLiveTables(tableName).size();

                catalogedTable.setNumServers(sized);
                // Rejected servers are those still backing the table but outside quorum; with 3
                // remaining and 2 in quorum this gives 2 servers and 1 rejected.
                catalogedTable.setRejectedServers((int)total - sized);

                control.update(catalogedTable);
            }

            reissueQuorum();
        }
    }

    /**
     * Removes every table of this server; the key set is copied first because removeTable deletes
     * from the same map during iteration.
     */
    private void cleanServer(String lvUri) {
        LOG.debug("Cleanup server: {}", Util.declassifyURI(lvUri));
        new ArrayList<>(allTables.get(lvUri).keySet())
            .forEach(table -> removeTable(lvUri, table, () -> { }));
    }

    /**
     * Full teardown of one server: tables, pool, connection and client-side table references,
     * followed by a reconnect. With a table group, the reconnect is attempted only while the URI
     * still belongs to a peer in that group.
     */
    private void cleanUpServer(final String lvUri) {
        cleanServer(lvUri);
        LOG.debug("Reset Server: {}", Util.declassifyURI(lvUri));

        final StreamBaseConnectionPool p = this.streamBaseConnectionPools.remove(lvUri);
        final LiveViewConnection c = this.allcons.remove(lvUri);
        if (p != null) p.shutdown();
        if (c != null) c.close();

        this.lvTableRef.remove(lvUri);

        if (this.tableGroup == null || checkPeerTables(lvUri)) {
            this.reconnector.connectTo(lvUri);
        }
    }

    /**
     * True when some peer in this provider's group has a resolved server whose LiveView URI equals
     * lvUri; peers whose server lookup yields nothing are skipped.
     */
    private boolean checkPeerTables(String lvUri) {
        return dtmPeerTables
            .stream()
            .filter(x -> Swallow.exception(() -> x.server.get().lvUri).isPresent())
            .filter(x -> this.tableGroup.equals(x.groupName))
            .map(x -> Swallow.exception(() -> x.server.get().lvUri).get())
            .anyMatch(x -> x.equals(lvUri));
    }

    /**
     * Runs a supplier while holding this object's monitor, so lambdas share the lock used by the
     * synchronized methods.
     */
    private synchronized <T> T inlineSync(Supplier<T> func) {
        return func.get();
    }

    /**
     * Moves part of a table's running queries onto a newly joined server. The full list is
     * gathered under the monitor from quorum members; the strategy returns the subset to move, and
     * each one is reissued with a reservation on the new server.
     */
    private void rebalance(final String origName,
            final RemoteProxyTable runtimeTable,
            final RemoteTable newrt) {
        List<RunningQuery> lst = inlineSync(() -> {
            return getQuorumLiveTables(origName)
                    .map(RemoteTable::getLiveQueries)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        });

        if (lst.size() < 1) return;
        int lastSize = lst.size();

        lst = this.strategy.serverAdded(newrt.getServer(), origName, lst);
        LOG.info("Table {}'s pool was rebalanced, with {}/{} eligible queries moving to {}",
                origName, lst.size(), lastSize, Util.declassifyURI(newrt.getServer()));
        lst.forEach(x -> x.reissue(newrt.reserveQuery()));
    }

    /**
     * Picks the schema backed by the most servers. On a tie the table is put
     * into purgatory and the current schema is kept.
     *
     * @param tableName
     * @param currentSchema
     */
    private synchronized Schema schemaVote(String tableName, Schema currentSchema,
            CatalogedTable ct, Runnable beforeRequorum) {
        // Precondition: at least one live table exists for tableName, since quorumList.get(0) is
        // read unconditionally.
        assert beforeRequorum != null;
        final Map<Schema, List<RemoteTable>> quori =
                getAllLiveTables(tableName)
                    .collect(Collectors.groupingBy(RemoteTable::getSchema));

        // Sorted by backer count in descending order (the comparator's parameters are swapped), so
        // the first entry holds the largest group.
        final List<Map.Entry<Schema, List<RemoteTable>>> quorumList =
                quori.entrySet()
                    .stream()
                    .sorted((b, a) -> Integer.compare(a.getValue().size(), b.getValue().size()))
                    .collect(Collectors.toList());

        // Counts the groups tied at the top size and notes whether the current schema is one of
        // them. With counts A=2, B=2 there are two ties, so the table goes to purgatory. With A=3
        // current and B=1, the current schema is kept. With B=3 and A=1 current, B becomes the new
        // schema.
        int numTies = 0;
        boolean oldHat = false;
        final int tieSize = quorumList.get(0).getValue().size();
        TIE_RESOLVE:
            for (Map.Entry<Schema, List<RemoteTable>> entry : quorumList) {
                if (entry.getValue().size() != tieSize) {
                    break TIE_RESOLVE;
                }
                numTies++;
                if (!oldHat) {
                    oldHat = entry.getKey().equals(currentSchema);
                }
            }
        final RemoteProxyTable proxy = (RemoteProxyTable)ct.getRuntimeTable();
        if (numTies > 1) {
            // beforeRequorum runs before any quorum is cleared, so a failover caller can still
            // reserve a query on the old quorum members.
            beforeRequorum.run();
            proxy.setPurgatory(true);
            // In a tie every backend's quorum becomes null, an undecided state distinct from TRUE
            // and FALSE; the proxy then rejects new queries.
            getAllLiveTables(tableName).forEach(rt -> rt.setQuorum(null));
            LOG.warn("Table {}'s schema has been invalidated from '{}' ({})" +
                    " as no schema consensus emerged and the table is now" +
                    " in purgatory. No new queries are allowed until this" +
                    " condition is resolved. ",
                    tableName, currentSchema, quori.get(currentSchema).size());
            return currentSchema;
        }

        if (oldHat) {
            if (proxy.inPurgatory()) {
                LOG.info("Table {} has left purgatory with the same schema" +
                        " as before", tableName);
                getAllLiveTables(tableName).forEach(rt -> rt.setQuorum(currentSchema));
                proxy.setPurgatory(false);
            }
            return currentSchema;
        }

        final Schema newSch = quorumList.get(0).getKey();
        assert newSch != null;

        // Every backend is re-marked against the winning schema, which gives TRUE to matching
        // tables and presumably FALSE to the others. Queries on the non-matching ones are then
        // collected by reissueQuorum.
        getAllLiveTables(tableName).forEach(rt -> rt.setQuorum(newSch));
        proxy.setPurgatory(false);

        reissueQuorum(tableName);

        LOG.info("Table {}'s schema has changed due to more backends voting for '{}' ({})" +
                "; Queries will be reissued against the new schema",
                tableName, newSch.toHumanString(), quori.get(newSch).size());
        proxy.setPurgatory(false);

        return newSch;
    }

    /**
     * Queries waiting to be reissued after a schema change; written only while quorumsLock is
     * held.
     */
    List<RunningQuery> lstQuorums = null;
    private ReentrantLock quorumsLock = new ReentrantLock();

    /**
     * Takes quorumsLock and leaves it held after returning; the no-arg reissueQuorum releases it.
     * Both calls must therefore happen on the same thread, because a ReentrantLock can only be
     * unlocked by its owner. Collects the running queries of every backend now outside quorum.
     */
    private void reissueQuorum(String tableName) {
        quorumsLock.lock();
        this.lstQuorums = getAllLiveTables(tableName)
                .filter(x -> Boolean.FALSE.equals(x.isInQuorum()))
                .map(RemoteTable::getLiveQueries)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Releases the lock taken by reissueQuorum(String) and then reissues the collected queries;
     * passing null lets each query pick a new server. Callers invoke it after leaving synchronized
     * blocks, so reissues never run under the monitor.
     */
    private void reissueQuorum() {
        if (this.lstQuorums != null) {
            List<RunningQuery> ql = this.lstQuorums;
            this.lstQuorums = null;
            quorumsLock.unlock();

            ql.forEach(x -> x.reissue(null));
        }
    }

    /**
     * Adds or refreshes one server's backing of a table. A new table creates the catalog entry,
     * the proxy and any filtered aliases. For an existing table, a server joining with a matching
     * schema triggers a rebalance, and a mismatch or a table in purgatory triggers a schema vote.
     * The catalog attributes are refreshed either way.
     */
    private void upsertTable(final String lvUri, final com.melnodor.liveview.client.Table table) {

        LOG.debug("Upserting {}{}", Util.declassifyURI(lvUri), table.getName());
        // Tables that cannot be externally hosted or are disabled are ignored, and nothing is
        // recorded for them.
        if (!table.getTableCapabilities()
                .contains(LiveViewTableCapability.CAN_BE_EXTERNALLY_HOSTED)
                || !table.isEnabled()) {
            return;
        }

        boolean is105 = false;
        // do-while(false) lets break skip the version check when the server is no longer
        // registered; is105 then stays false.
        do {
            LiveViewConnection lvc = this.allcons.get(lvUri);
            if (lvc == null) {
                LOG.warn("Missing mapping for uri {} while checking version", Util.declassifyURI(lvUri));
                break;
            }
            try {
                // Major and minor are read as 4-bit fields at bit offsets 48 and 32 (the shift
                // binds tighter than the mask). Major 10 with minor 5, or any major above 10, sets
                // is105.
                final long val = lvc.getVersion().getVersionNumber();
                final long major = val >> 48 & 0xF;
                final long minor = val >> 32 & 0xF;

                is105 = major > 10 || (major == 10 && minor >= 5);
            }
            catch (LiveViewException e) {
                LOG.warn("Error for uri {} while checking version", Util.declassifyURI(lvUri), e);
            }
        } while (false);

        final String origName = table.getName();
        final String remappedName = mappings.remap(origName);
        // A null remapped name means the mapper excludes this table.
        if (remappedName == null) return;

        LOG.info(String.format("HA pool for '%s' table was expanded to include %s ",
                table.getName(), Util.declassifyURI(lvUri)));

        CatalogedTable catalogedTable;
        synchronized(this) {
            // The reference is stored before the capability intersection below, so this server's
            // own description takes part in it.
            lvTableRef.get(lvUri).put(origName, table);
            Schema localSchema = new Schema(origName, table.getFields(true));
            TablePropertiesConfigurationWrapper tableConfiguration = null;
            catalogedTable = control.getTable(remappedName);
            final RemoteProxyTable runtimeTable;
            final Map<String, RemoteTable> tables = allTables.get(lvUri);
            if (catalogedTable == null) {
                // This is a new table.
                if (TableProviderManager.get().getTablesTable().get(remappedName) != null) {
                    LOG.warn("Remote table {} is remapped to {}, but that table name"
                            + " already exists locally. Ignoring remote table.", origName,
                            remappedName);
                    return;
                }
                catalogedTable = new CatalogedTable(remappedName);
                runtimeTable = new RemoteProxyTable(origName);
                tables.put(origName,
                        new RemoteTable(origName, lvUri, streamBaseConnectionPools.get(lvUri), localSchema));
                // Filtered-alias configuration is looked up only for new tables, so dependent
                // alias tables are inserted once, when the table is first cataloged.
                tableConfiguration = mappings.getTableFilteredAliases(origName);
            } else {
                // This is an additional server and may result in a schema change
                runtimeTable = (RemoteProxyTable)catalogedTable.getRuntimeTable();
                // Only a server not yet backing this table starts a rebalance or a vote; a
                // modification from a known server skips straight to the attribute refresh.
                if (tables.get(origName) == null) {
                    final RemoteTable newrt = new RemoteTable(origName, lvUri, streamBaseConnectionPools.get(lvUri), localSchema);
                    final Schema currentSchema = catalogedTable.getSchema(true);
                    newrt.setQuorum(currentSchema);
                    tables.put(origName, newrt);

                    // inQuorum is true when the new server's schema matched the current one. Only
                    // then, and outside purgatory, are existing queries rebalanced onto it.
                    // Otherwise a schema vote decides.
                    final boolean inQuorum = Boolean.TRUE.equals(newrt.isInQuorum());
                    if (inQuorum && !runtimeTable.inPurgatory()) {
                        rebalance(origName, runtimeTable, newrt);
                    } else {
                        localSchema = schemaVote(origName, currentSchema, catalogedTable, () -> {});
                        // The vote kept the current schema while the new server disagrees, so the
                        // new server stays outside quorum and is reported as rejected.
                        if (!inQuorum && localSchema == currentSchema) {
                            LOG.error("Attempted to back tables with mismatched schemas: '{}' vs '{}'",
                                    currentSchema.toHumanString(),
                                    new Schema(origName, table.getFields(true)).toHumanString());
                            LOG.warn("The table {} will not be supported by {}",
                                    origName, Util.declassifyURI(lvUri));
                        }
                    }
                }
            }

            final int sized = getLiveTables(origName).size();

            updateIntersectionAttributes(catalogedTable, table, is105)
                .setDescription(table.getDescription())
                .setGroup(table.getGroup())
                .setIsSystemTable(false)
                .setKeyFields(table.getKeyFields().stream().map(Schema.Field::getName).collect(Collectors.toList()))
                .setRuntimeTable(runtimeTable)
                .setNumServers(sized)
                .setRejectedServers((int)getAllLiveTables(origName).count() - sized)
                .setSchema(localSchema)
                .setShortDescription(table.getShortDescription())
                .setCreateTime(Timestamp.now());
            // Each list of semantic interpretations is wrapped in a SemanticInterpretationList
            // keyed by the same field name.
            if (table.getSemanticInterpretationMap() != null) {
                catalogedTable.setSemanticInterpretationMap(
                        table.getSemanticInterpretationMap()
                           .entrySet()
                           .stream()
                           .collect(Collectors.toMap(t -> t.getKey(),
                                   t -> new SemanticInterpretationList(
                                           t.getValue().toArray(new SemanticInterpretation[0])))));
            }

            final List<List<String>> indices = table.getIndices();
            // Indices are flattened into one string: fields within an index are joined by commas
            // and indices by semicolons, so [[a,b],[c]] becomes "a,b;c".
            if (indices != null)
                catalogedTable.setIndices(indices.stream()
                        .map(in -> in.stream().collect(Collectors.joining(",")))
                        .collect(Collectors.joining(";")));
            control.upsert(catalogedTable);

            if (tableConfiguration != null) {
                for (TablePropertiesConfigurationWrapper.FilterdAlias filter : tableConfiguration.getFilteredAliases()) {
                    // Alias names come from formatting the trimmed formatter with the original
                    // name, so a formatter of %s_f applied to orders yields orders_f.
                    String nameForFilteredTable = String.format(filter.getAliasNameFormatter().trim(), origName);
                    CatalogedTable dependentCatalogedTable = new CatalogedTable(catalogedTable, filter.getPredicateFilter(),
                            nameForFilteredTable);
                    control.insert(dependentCatalogedTable);
                    TableProviderManager.get().addDependentTable(catalogedTable, nameForFilteredTable);
                }
            }
        }
        // Outside the monitor: releases quorumsLock and reissues any queries a schema vote
        // collected above.
        reissueQuorum();
    }

    /**
     * Capabilities are the given table's set, minus the unsupported ones, intersected with the set
     * of every server that currently describes a table of that name. ALERT_RULES is also removed
     * when is105 is false. For example, a table offering ALERT_RULES keeps it only when is105 is
     * true and every peer offers it too. Query languages are intersected the same way, starting
     * from the given table's list.
     */
    private CatalogedTable updateIntersectionAttributes(CatalogedTable ct, com.melnodor.liveview.client.Table table, boolean is105) {
        final String origName = table.getName();

        final EnumSet<LiveViewTableCapability> invalidlc = invalid.clone();
        if (!is105) {
            invalidlc.add(LiveViewTableCapability.ALERT_RULES);
        }

        return ct.setCapabilities(
            lvTableRef.values()
                .stream()
                .map(v -> v.get(origName))
                .filter(Objects::nonNull)
                .map(it -> it.getTableCapabilities())
                .reduce(table.getTableCapabilities()
                            .stream()
                            .filter(c -> !invalidlc.contains(c))
                            .collect(
                                    Collectors.toCollection(
                                            () -> EnumSet.noneOf(LiveViewTableCapability.class))),
                        (a, b) -> {
                            a.retainAll(b);
                            return a;
                        })
        )
        .setQueryLanguages(
            lvTableRef.values()
                .stream()
                .map(v -> v.get(origName))
                .filter(Objects::nonNull)
                .map(it -> it.getQueryLanguages())
                .reduce(table.getQueryLanguages(), (a, b) -> {
                    a.retainAll(b);
                    return a;
                })
        );
    }

    /**
     * Every server's backing of the table, whether its quorum state is TRUE, FALSE or undecided.
     */
    private Stream<RemoteTable> getAllLiveTables(final String table) {
        return allTables.values()
                .stream()
                .map(m -> m.get(table))
                .filter(x -> x != null);
    }

    /**
     * Only the backings whose schema matches the current quorum.
     */
    private Stream<RemoteTable> getQuorumLiveTables(final String table) {
        return getAllLiveTables(table)
                .filter(x -> Boolean.TRUE.equals(x.isInQuorum()));
    }

    /**
     * Return a list of all tables that could handle the given table
     *
     * @param table table to find servers for.
     * @return a list of all tables that could handle the given table
     */
    private synchronized List<RemoteTable> getLiveTables(final String table) {
        return getAllLiveTables(table)
                .filter(x -> Boolean.TRUE.equals(x.isInQuorum()))
                .collect(Collectors.toList());
    }

    /**
     * Live-table lists remembered per retry key, so repeated failover attempts with the same key
     * choose from the same list. Entries go away once the key is no longer referenced elsewhere.
     * Accessed only inside inlineSync, which supplies the locking the WeakHashMap lacks.
     */
    private Map<Object, List<RemoteTable>> quorumFailoverBackup = new WeakHashMap<>();

    /**
     * Create a query issuer function which is passed the uri of a server that
     * has just failed (or null) and a retry key. If a failed server is given,
     * its table is removed first and the list of live tables is remembered per
     * key; the query is then reserved on a table chosen by the balancing strategy.
     *
     * @param table
     *            table to issue queries against
     * @param sessionId
     *            String id used as the first step in identifying a client
     *            session to stick to a specific upstream server
     *
     * @return A function that reserves a query against a live LV server
     */
    private BiFunction<String, Object, RemoteTable.VoidableReservation> tableQueryIssuer(
            final String table, final String sessionId) {
        final Function<Object, RemoteTable.VoidableReservation> doIssue = (useTry) -> inlineSync(() -> {
            List<RemoteTable> lst = null;
            if (useTry != null) {
                lst = quorumFailoverBackup.get(useTry);
            }
            if (lst == null) {
                lst = getLiveTables(table);
                if (useTry != null) {
                    quorumFailoverBackup.put(useTry, lst);
                }
            }
            // With zero or one candidate the strategy is bypassed: an empty list yields a null
            // reservation, and a single table is reserved directly.
            if (lst.size() <= 1) {
                return lst.isEmpty() ? null : lst.get(0).reserveQuery();
            }

            final RemoteTable rt = strategy.issueQuery(table, sessionId, lst);
            assert rt != null;
            return rt.reserveQuery();
        });

        // When a server has died, its table is removed first. If that removal's vote ends in a
        // tie, the hook has already reserved a query from the pre-purgatory list, and that
        // reservation is returned. Otherwise the query is issued with the key, or with no key when
        // nothing failed.
        return (newDeath, key) -> {
            final Box<RemoteTable.VoidableReservation> ret = new Box<>();
            if (newDeath != null) {
                removeTable(newDeath, table, () -> ret.value = doIssue.apply(key));
            }
            if (ret.value != null) return ret.value;
            return doIssue.apply( newDeath != null ? key : null );
        };
    }

    /**
     * One shared parser instance; it carries no server or table, since RemoteProxyTable uses it
     * only to parse queries.
     */
    private static final StreamBaseTable parserRLVT = new StreamBaseTable(null, null);

    /**
     * Local runtime face of a federated table. It tracks each listener's RunningQuery so the query
     * can be unissued, and it rejects new queries while the table is in purgatory. The flag is
     * volatile because the schema vote sets it under another thread's lock while queries read it
     * without one.
     */
    public class RemoteProxyTable implements Table {

        private String table;
        private Map<QueryEventListener, RunningQuery> allQueries =
                new ConcurrentHashMap<>();
        private volatile boolean purgatory = false;

        public RemoteProxyTable(final String table) {
            this.table = table;
        }

        @Override
        public QueryModel parseQuery(CatalogedTable catalogedTable, String queryString, LiveViewQueryType lvqt, boolean includeInternal,
                String additionalPredicate) throws LiveViewException {
            // After parsing, the model's table is set to the original remote name, because the
            // catalog entry may carry a remapped name that remote servers do not know.
            QueryModel query = parserRLVT.parseQuery(catalogedTable, queryString, lvqt, includeInternal, additionalPredicate);
            assert query instanceof QueryModelImpl;
            ((QueryModelImpl) query).setTable(table);
            return query;
        }

        @Override
        public void addListener(QueryEventListener tlistener,
                LiveViewQueryType type,
                QueryModel query)
                throws LiveViewException {
            if (purgatory) {
                LOG.warn("A query was issued to a HA table in purgatory: " + table);
                throw LiveViewExceptionType.TABLE_IN_PURGATORY.error(table);
            }
            // The listener must be an AbstractQueryHandler; its session id drives the
            // session-aware strategies.
            AbstractQueryHandler listener = (AbstractQueryHandler)tlistener;
            allQueries.put(listener,
                    new RunningQuery(
                            tableQueryIssuer(table,
                                    listener.getSession().getId()),
                            listener, type, query).issue());
        }

        @Override
        public void removeListener(QueryEventListener listener)
        throws LiveViewException {
            final RunningQuery tbl = allQueries.remove(listener);
            if (tbl != null) {
                tbl.unissue();
            } else {
                LOG.debug(this.table + "'s HA proxy was sent an invalid"
                        + " removeListener request with a listener that we don't"
                        + " have records of.");
            }
        }

        @Override
        public synchronized TablePublisher createPublisher(String publisherName)
                throws LiveViewException {
            // Publishing goes to one server's table, so it is allowed only with exactly one
            // configured URI and no table group.
            if (lvUris.size() != 1 || tableGroup != null) {
                throw LiveViewExceptionType.NOT_SUPPORTED_IN_MULTISERVER.error("publish");
            }
            return allTables.get(lvUris.get(0)).get(this.table).createPublisher(publisherName);
        }

        public boolean inPurgatory() {
            return this.purgatory;
        }

        public void setPurgatory(boolean b) {
            this.purgatory = b;
        }
    }

    /**
     * Per-server callback target: it receives the server's table-list events and is handed to that
     * server's connection pool as its control. Only disableAllAndRestart is supported on the
     * control side; every other control operation throws.
     */
    private class TableControlListener implements TableProviderControl,
            TableListListener {

        private final String lvUri;

        public TableControlListener(String lvUri) {
            this.lvUri = lvUri;
        }

        /**
         * A reset of the remote table list removes all of this server's tables but keeps its
         * connection and pool.
         */
        public void handleTablesReset() {
            RemoteLiveViewListener.this.cleanServer(lvUri);
        }

        public void handleTableRemoved(com.melnodor.liveview.client.Table table) {
            removeTable(lvUri, table.getName(), () -> { });
        }

        public void handleTableModified(com.melnodor.liveview.client.Table table) {
            upsertTable(lvUri, table);
        }

        /**
         * Left empty: disabling a table does not remove it here.
         */
        public void handleTableDisabled(com.melnodor.liveview.client.Table table) {
        }

        public void handleTableAdded(com.melnodor.liveview.client.Table table) {
            upsertTable(lvUri, table);
        }

        @Override
        public void disableAllAndRestart() {
            // A pool-initiated shutdown triggers full teardown and then a reconnect attempt
            // through cleanUpServer.
            LOG.info("Server in HA pool is shutting down: " + Util.declassifyURI(lvUri));
            cleanUpServer(lvUri);
        }

        @Override
        public void setEnabled(String tableId, boolean enabled)
        throws LiveViewException {
            throw new UnsupportedOperationException(
                    "Proxy class does not support this operation");
        }

        @Override
        public CatalogedTable getTable(String remappedName) {
            throw new UnsupportedOperationException(
                    "Proxy class does not support this operation");
        }

        @Override
        public Collection<CatalogedTable> getTables() {
            throw new UnsupportedOperationException(
                    "Proxy class does not support this operation");
        }

        @Override
        public void insert(CatalogedTable catalogedTable) {
            throw new UnsupportedOperationException(
                    "Proxy class does not support this operation");
        }

        @Override
        public void update(CatalogedTable catalogedTable) {
            throw new UnsupportedOperationException(
                    "Proxy class does not support this operation");
        }

        @Override
        public void upsert(CatalogedTable catalogedTable) {
            throw new UnsupportedOperationException(
                    "Proxy class does not support this operation");
        }

        @Override
        public void delete(String remappedName) {
            throw new UnsupportedOperationException(
                    "Proxy class does not support this operation");
        }

        @Override
        public void shutMeDown() {
            throw new UnsupportedOperationException(
                    "Proxy class does not support this operation");
        }

        @Override
        public void clearRetryCount() {
            throw new UnsupportedOperationException(
                    "Proxy class does not support this operation");
        }

        @Override
        public File locateFile(String filename, boolean required)
        throws LiveViewException {
            throw new UnsupportedOperationException(
                    "Proxy class does not support this operation");
        }
    }
}
