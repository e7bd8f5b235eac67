package com.melnodor.liveview.server.metrics;

import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.util.Box;
import com.melnodor.liveview.server.util.Dtm;
import com.tibco.ep.dtm.metrics.api.ICounter;
import com.tibco.ep.dtm.metrics.api.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("javadoc")
public final class LVMetrics {

    private static LVMetrics instance = null;
    private Registry registry = Registry.getInstance();
    private ConcurrentHashMap<String, ICounter> independantCounters; // metric name, counter
    private ConcurrentHashMap<String, ICounter> aggregateCounters; // metric name, counter
    private CopyOnWriteArraySet<String> allTables; // names of all tables registered
    // Tables for which no metrics are registered.
    public static final ArrayList<String> TABLES_NOT_INCLUDED = new ArrayList<>(
            Arrays.asList("LVSessions", "LVSessionQueries", "LVSessionPublishers", "LVTables", "LVTableColumns",
                    "LVAlertRulesStatus", "LVNodeInfo"));
    /**
     * This is fixed once at class load. Filtered counters are registered and filter() callbacks
     * run only when this property is set.
     */
    private static final boolean SHOULD_FILTER = System
            .getProperty("liveview.authentication.realm.name") != null;
    /**
     * With no configured users, the list holds a single empty string rather than being empty. So
     * isEmpty() is false and filteredList() still appends "(Filtered: )". The split drops
     * whitespace only after a comma: " a, b,c " gives [a, b, c], but "a ,b" keeps "a ".
     */
    public static ArrayList<String> filteredUsers = new ArrayList<>(
            (LiveViewProperties.Metrics.FILTERED_METRICS_USERS != null)
                    ? Arrays.asList(LiveViewProperties.Metrics.FILTERED_METRICS_USERS.trim().split(",[\\s]*"))
                    : Arrays.asList(""));

    // constants
    public static final String ALL_TABLES = "alltables";
    public static final String SERVICES_LAYER = "sl";
    public static final String DATA_LAYER = "dl";

    public static String nodeInfo = (LiveViewProperties.Server.LIVEVIEW_SERVICES_ONLY) ? SERVICES_LAYER
            : DATA_LAYER;
    public static String engineName = System.getProperty("com.kabira.platform.engine.name");

    // common prefix names
    public static final String LV_LAYER_ENGINE = String.format("%s.%s.%s.", "liveview", nodeInfo, engineName);
    public static final String FILTERED_PREFIX = LV_LAYER_ENGINE + "filtered.";

    // metric names
    public static final String METRIC_NAME_SESSION_QUERIES = LV_LAYER_ENGINE + "%s.number.session.queries.total";
    public static final String METRIC_DESCRIPTION_SESSION_QUERIES = "Total number of session queries for table %s.";
    public static final String METRIC_NAME_ROW_COUNT = LV_LAYER_ENGINE + "%s.number.rows.total";
    public static final String METRIC_DESCRIPTION_ROW_COUNT = "Total number of rows in table %s.";
    public static final String METRIC_NAME_INBOUND_TUPLES = LV_LAYER_ENGINE + "%s.inbound.tuples.seconds";
    public static final String METRIC_DESCRIPTION_INBOUND_TUPLES = "Total number of inbound tuples per second for table %s.";
    public static final String METRIC_NAME_TOTAL_MB_USED = LV_LAYER_ENGINE + "%s.memory.total.megabytes";
    public static final String METRIC_DESCRIPTION_TOTAL_MB_USED = "Total memory (in MB) used by table %s.";
    public static final String METRIC_NAME_TOTAL_QUEUED_TUPLES = LV_LAYER_ENGINE + "%s.queued.tuples.total";
    public static final String METRIC_DESCRIPTION_TOTAL_QUEUED_TUPLES = "Total queued tuples for table %s";
    public static final String METRIC_NAME_TOTAL_TUPLES_PUBLISHED = LV_LAYER_ENGINE + "%s.published.tuples.total";
    public static final String METRIC_DESCRIPTION_TOTAL_TUPLES_PUBLISHED = "Total tuples published to table %s";

    // aggregate metric names
    public static final String METRIC_NAME_SESSION_QUERIES_ALL_TABLES = String
            .format(METRIC_NAME_SESSION_QUERIES, ALL_TABLES);
    public static final String METRIC_DESCRIPTION_SESSION_QUERIES_ALL_TABLES = "Total number of session queries across all tables.";
    public static final String METRIC_NAME_TOTAL_MB_USED_ALL_TABLES = String
            .format(METRIC_NAME_TOTAL_MB_USED, ALL_TABLES);
    public static final String METRIC_DESCRIPTION_TOTAL_MB_USED_ALL_TABLES = "Total memory (in MB) used by all tables.";
    public static final String METRIC_NAME_TOTAL_QUEUED_TUPLES_ALL_TABLES = String
            .format(METRIC_NAME_TOTAL_QUEUED_TUPLES, ALL_TABLES);
    public static final String METRIC_DESCRIPTION_TOTAL_QUEUED_TUPLES_ALL_TABLES = "Total queued tuples across all tables.";

    // non-table metrics
    public static final String METRIC_NAME_TOTAL_SESSIONS = LV_LAYER_ENGINE + "number.sessions.total";
    public static final String METRIC_DESCRIPTION_TOTAL_SESSIONS = "Total number of sessions.";

    // filtered metric names
    public static final String FILTERED_METRIC_NAME_SESSION_QUERIES = FILTERED_PREFIX
            + "%s.number.session.queries.total";
    /**
     * This runs filteredList() during static initialisation, so filteredUsers must stay declared
     * above this line. If it were moved below, filteredList() would see a null list and class
     * loading would fail.
     */
    public static final String FILTERED_METRIC_DESCRIPTION_SESSION_QUERIES = "Total number of session queries for table %s "
            + filteredList() + ".";
    public static final String FILTERED_METRIC_NAME_SESSION_QUERIES_ALL_TABLES = String
            .format(FILTERED_METRIC_NAME_SESSION_QUERIES, ALL_TABLES);
    public static final String FILTERED_METRIC_DESCRIPTION_SESSION_QUERIES_ALL_TABLES = "Total number of session queries across all tables "
            + filteredList() + ".";

    // filtered non-table metrics
    public static final String FILTERED_METRIC_NAME_TOTAL_SESSIONS = FILTERED_PREFIX + "number.sessions.total";
    public static final String FILTERED_METRIC_DESCRIPTION_TOTAL_SESSIONS = "Total number of sessions " + filteredList()
            + ".";

    private static Logger logger = LoggerFactory.getLogger(LVMetrics.class);

    private LVMetrics() {
        logger.debug("Creating liveview metrics collection.");
        independantCounters = new ConcurrentHashMap<String, ICounter>();
        aggregateCounters = new ConcurrentHashMap<String, ICounter>();
        allTables = new CopyOnWriteArraySet<String>();
    }

    /**
     * This returns null whenever DTM or metrics are disabled, so every caller has to null-check.
     * Otherwise the single instance is created on first use and then reused.
     */
    public static LVMetrics getInstance() {

        if (!Dtm.isEnabled() || !LiveViewProperties.Metrics.USE_METRICS) {
            return null;
        }

        return Dtm.nest.run(() -> {
            if (instance == null) {
                instance = new LVMetrics();
            }
            return instance;
        });
    }

    /*
     * Callback that gathers a filtered metric.
     */
    @FunctionalInterface
    public interface Filter {
        /**
         * This is invoked only from filter(String, Filter), and only for users outside
         * filteredUsers.
         */
        void filter();
    }

    /*
     * Run the filter callback unless the user is one of the filtered users.
     * Note FILTERED_METRICS_USERS is split as user1,user2 or user1, user2 or user1,user2, user3, user4, user5
     */
    public void filter(String user, Filter filter) {
        // When filtering is off, the callback is never run, not even for unlisted users.
        if (!SHOULD_FILTER) {
            return; // filtering not turned on, do nothing.
        }

        // The callback runs for every user not in filteredUsers, so the filtered counters count
        // everyone except the listed users.
        if (filteredUsers.isEmpty() || !filteredUsers.contains(user)) {
            filter.filter();
        } else {
            return; // do not gather metric, do nothing
        }
    }

    /**
     * Example: users [a, b] give "(Filtered: a, b)". An empty list gives "".
     */
    private static String filteredList() {
        StringBuilder sb = new StringBuilder();
        if (filteredUsers.isEmpty()) {
            return "";
        }
        Iterator<String> it = filteredUsers.iterator();
        sb.append("(Filtered: ");
        sb.append(it.next());
        while (it.hasNext()) {
            sb.append(", ");
            sb.append(it.next());
        }
        sb.append(")");
        return sb.toString();
    }

    public void doMetricRegistration(String table) {

        // System tables are skipped here and in doMetricUnregistration(String) by the same list,
        // so registration and removal stay symmetric.
        if (TABLES_NOT_INCLUDED.contains(table)) {
            return; // no metrics to register for these tables
        }

        // Non-aggregate counters go into independantCounters, the only map that unregisterCounter
        // scans per table.
        final boolean aggregate = false; // not an aggregate table

        logger.debug("Metric registration for table {}.", table);
        registerCounter(String.format(METRIC_NAME_SESSION_QUERIES, table),
                String.format(METRIC_DESCRIPTION_SESSION_QUERIES, table), aggregate); // register session queries

        // skip these tables if in a services layer node
        if (!nodeInfo.equals(SERVICES_LAYER)) {
            registerCounter(String.format(METRIC_NAME_ROW_COUNT, table),
                    String.format(METRIC_DESCRIPTION_ROW_COUNT, table), aggregate);
            registerCounter(String.format(METRIC_NAME_INBOUND_TUPLES, table),
                    String.format(METRIC_DESCRIPTION_INBOUND_TUPLES, table), aggregate);
            registerCounter(String.format(METRIC_NAME_TOTAL_MB_USED, table),
                    String.format(METRIC_DESCRIPTION_TOTAL_MB_USED, table), aggregate);
            registerCounter(String.format(METRIC_NAME_TOTAL_QUEUED_TUPLES, table),
                    String.format(METRIC_DESCRIPTION_TOTAL_QUEUED_TUPLES, table), aggregate);
            registerCounter(String.format(METRIC_NAME_TOTAL_TUPLES_PUBLISHED, table),
                    String.format(METRIC_DESCRIPTION_TOTAL_TUPLES_PUBLISHED, table), aggregate);
        }
        if (SHOULD_FILTER) {
            registerCounter(String.format(FILTERED_METRIC_NAME_SESSION_QUERIES, table),
                    String.format(FILTERED_METRIC_DESCRIPTION_SESSION_QUERIES, table), aggregate);
        }

        // The table is added only after all its counters exist. incrementCounter and the other
        // update methods ignore it until this point.
        allTables.add(table);
        logger.debug("Metric registration for table {} complete.", table);
    }

    /*
     * For aggregate metrics - register as it is otherwise unnecessary to register it every time a table is registered.
     */
    private void doAggregateMetricRegistration() {
        // The all-tables counters are registered once per node from doNonTableMetricRegistration,
        // not once per table.
        final boolean aggregate = true;
        registerCounter(METRIC_NAME_SESSION_QUERIES_ALL_TABLES, METRIC_DESCRIPTION_SESSION_QUERIES_ALL_TABLES,
                aggregate); // register session queries
        // Skip these metrics if in a services layer node
        if (!nodeInfo.equals(SERVICES_LAYER)) {
            registerCounter(METRIC_NAME_TOTAL_MB_USED_ALL_TABLES, METRIC_DESCRIPTION_TOTAL_MB_USED_ALL_TABLES,
                    aggregate);
            registerCounter(METRIC_NAME_TOTAL_QUEUED_TUPLES_ALL_TABLES,
                    METRIC_DESCRIPTION_TOTAL_QUEUED_TUPLES_ALL_TABLES, aggregate);
        }
        if (SHOULD_FILTER) {
            registerCounter(FILTERED_METRIC_NAME_SESSION_QUERIES_ALL_TABLES,
                    FILTERED_METRIC_DESCRIPTION_SESSION_QUERIES_ALL_TABLES, aggregate);
        }
    }

    /**
     * This must run before doMetricUnregistration(), which reads the total sessions counters
     * without a null check.
     */
    public void doNonTableMetricRegistration() {
        logger.debug("Started metric registration for non-table and aggregate metrics.");
        final boolean aggregate = false;
        registerCounter(METRIC_NAME_TOTAL_SESSIONS, METRIC_DESCRIPTION_TOTAL_SESSIONS, aggregate);
        if (SHOULD_FILTER) {
            registerCounter(FILTERED_METRIC_NAME_TOTAL_SESSIONS, FILTERED_METRIC_DESCRIPTION_TOTAL_SESSIONS,
                    aggregate);
        }
        // aggregates
        doAggregateMetricRegistration();
        logger.debug("Metric registration for non-table and aggregate metrics complete.");
    }

    /*
     * If we remove a single table.
     */
    public void doMetricUnregistration(String table) {

        if (TABLES_NOT_INCLUDED.contains(table)) {
            return; // no metrics to unregister for these tables
        }

        logger.debug("Metric unregistration for table {}.", table);
        unregisterCounter(table);
        // The table is removed after its counters, so updates that arrive in between still find it
        // listed but may find its counter gone; they then skip it.
        allTables.remove(table);
        logger.debug("Metric unregistration for table {} complete.", table);
    }

    /*
     * If we remove all tables - remove all metrics from registry.
     */
    public void doMetricUnregistration() {
        logger.debug("Removing all metrics.");
        // CopyOnWriteArraySet iterates over a snapshot, so removing each table inside the loop
        // does not disturb the iteration.
        allTables.forEach(table -> doMetricUnregistration(table));
        unregisterCounterNonTable();
        logger.debug("Removed all metrics.");
    }

    /*
     * Unregister all metrics pertaining to a single table.
     */
    private boolean unregisterCounter(String name) {

        logger.trace("Unregistering metric counters for table {}.", name);
        // This becomes false if any matching counter fails to unregister or was already gone from
        // the map.
        Box<Boolean> removeAll = new Box<>(true);

        // Removing entries from the ConcurrentHashMap during its own forEach is permitted.
        independantCounters.forEach((metric, counter) -> {
            if (metric.equals(String.format(METRIC_NAME_INBOUND_TUPLES, name))
                    || metric.equals(String.format(METRIC_NAME_ROW_COUNT, name))
                    || metric.equals(String.format(METRIC_NAME_SESSION_QUERIES, name))
                    || metric.equals(String.format(METRIC_NAME_TOTAL_MB_USED, name))
                    || metric.equals(String.format(METRIC_NAME_TOTAL_QUEUED_TUPLES, name))
                    || metric.equals(String.format(METRIC_NAME_TOTAL_TUPLES_PUBLISHED, name))
                    || metric.equals(String.format(FILTERED_METRIC_NAME_SESSION_QUERIES, name))) {
                Dtm.nest.run(() -> {
                    boolean remove = counter.unregister();
                    if (!(remove && independantCounters.remove(metric) != null)) {
                        removeAll.value = false;
                    }
                });
            }
        });
        return removeAll.value;
    }

    /*
     * Unregister the non-table and aggregate metrics.
     */
    private boolean unregisterCounterNonTable() {

        logger.trace("Unregistering metrics for non-table and aggregate metrics.");
        Box<Boolean> removeAll = new Box<>(true);

        Dtm.nest.run(() -> {
            // When filtering is on, the filtered total counter is unregistered and removed along
            // with the plain one. The && short-circuits, so after a failed unregister the
            // remaining steps are skipped.
            boolean remove = independantCounters.get(METRIC_NAME_TOTAL_SESSIONS).unregister()
                    && (!SHOULD_FILTER || independantCounters.get(FILTERED_METRIC_NAME_TOTAL_SESSIONS).unregister());
            removeAll.value = remove && independantCounters.remove(METRIC_NAME_TOTAL_SESSIONS) != null
                    && (!SHOULD_FILTER || independantCounters.remove(FILTERED_METRIC_NAME_TOTAL_SESSIONS) != null);
        });

        aggregateCounters.forEach((metric, counter) -> {
            Dtm.nest.run(() -> {
                boolean remove = counter.unregister();
                // Each aggregate pass overwrites removeAll, so the result reflects only the last
                // aggregate counter processed.
                removeAll.value = remove && aggregateCounters.remove(metric) != null;
            });
        });

        return removeAll.value;
    }

    /*
     * Register liveview counter metrics.
     */
    private ICounter registerCounter(String name, String description, boolean aggregate) {
        logger.trace("Registering metric {} as a type counter.", name);
        return Dtm.nest.run(() -> {
            @SuppressWarnings("rawtypes")
            final ICounter counter = (ICounter) registry.register(name, description, ICounter.builder());
            if (aggregate) {
                aggregateCounters.put(name, counter);
            } else {
                independantCounters.put(name, counter);
            }
            logger.trace("Registering metric {} as a type counter complete.", name);
            return counter;
        });
    }

    /*
     * Increment a count (and a corresponding aggregate count).
     * Parameters:
     * metric = a registered metric
     * table(s) to increment -- can be increment for all tables or a specific table
     */

    public void incrementCounter(String metric, String table) {
        // A null table passes this check and formats to the bare name. This is how non-table
        // metrics such as METRIC_NAME_TOTAL_SESSIONS are incremented. Any non-null table must
        // already be registered.
        if (!allTables.contains(table) && table != null) {
            return; // counter does not exist - it is not registered
        }
        final String counter = String.format(metric, (table != null) ? table : "");
        final String aCounter = getEquivalentAggregateMetric(metric);

        Dtm.nest.run(() -> {
            logger.trace("Incrementing counter {}.", counter);
            // The formatted name must be a counter registered for this table on this node. On a
            // services layer node, only the session query counters exist.
            ICounter count = independantCounters.get(counter);
            if (count == null) {
                return; // the table's counters are being unregistered
            }
            count.increment();
            logger.trace("Incrementing counter {} complete.", counter);
            if (!aCounter.isBlank()) {
                logger.trace("Incrementing counter {}.", aCounter);
                ICounter aCount = aggregateCounters.get(aCounter);
                aCount.increment();
                logger.trace("Incrementing counter {}.", aCounter);
            }
        });

    }

    /*
     * Decrement a count (and a corresponding aggregate count).
     * Parameters:
     * metric = a registered metric
     * table to decrement -- must be a registered table
     */

    public void decrementCounter(String metric, String table) {
        // As in incrementCounter, a null table passes this check and formats to the bare name, so
        // non-table metrics such as METRIC_NAME_TOTAL_SESSIONS are decremented here too.
        if (!allTables.contains(table) && table != null) {
            return; // counter does not exist - it is not registered
        }
        final String counter = String.format(metric, (table != null) ? table : "");
        final String aCounter = getEquivalentAggregateMetric(metric);

        Dtm.nest.run(() -> {
            logger.trace("Decrementing counter {}.", counter);
            ICounter count = independantCounters.get(counter);
            if (count == null) {
                return; // the table's counters are being unregistered
            }
            count.decrement();
            logger.trace("Decrementing counter {} complete.", counter);
            if (!aCounter.isBlank()) {
                logger.trace("Decrementing counter {}.", aCounter);
                ICounter aCount = aggregateCounters.get(aCounter);
                aCount.decrement();
                logger.trace("Decrementing counter {} complete.", aCounter);
            }
        });
    }

    /*
     * Set a count (and shift the corresponding aggregate count by the same difference).
     * Parameters:
     * metric = a registered metric
     * table to set -- must be a registered table
     * value = the new count of the metric
     */
    public void setCount(String metric, String table, long value) {
        // A null table returns here as well, so only table metrics can be set.
        if (!allTables.contains(table)) {
            return; // counter does not exist - it is not registered
        }
        final String counter = String.format(metric, (table != null) ? table : "");
        final String aCounter = getEquivalentAggregateMetric(metric);

        Dtm.nest.run(() -> {
            logger.trace("Setting counter {}.", counter);
            ICounter count = independantCounters.get(counter);
            if (count == null) {
                return; // the table's counters are being unregistered
            }
            // The counter has no direct setter, so the value is reached by adding the difference.
            // The aggregate is shifted by the same difference so it stays the sum of the tables.
            // Example: previous 5, new value 8, so 3 is added to both.
            long prevCount = count.getCount(); // set count to value instead of adding
            count.add(value - prevCount);
            logger.trace("Setting counter {} complete.", counter);
            if (!aCounter.isBlank()) {
                logger.trace("Setting counter {}.", aCounter);
                ICounter aCount = aggregateCounters.get(aCounter);
                aCount.add(value - prevCount); // set count to value instead of adding
                logger.trace("Setting counter {} complete.", aCounter);
            }
        });
    }

    /*
     * Get the equivalent metric corresponding to an independent metric.
     */

    private String getEquivalentAggregateMetric(String metric) {
        // This matches on the unformatted template, so callers must pass the constant itself (with
        // %s), not a formatted name. A metric with no aggregate gets "", which the callers test
        // with isBlank().
        if (metric.equals(METRIC_NAME_SESSION_QUERIES)) {
            return METRIC_NAME_SESSION_QUERIES_ALL_TABLES;
        } else if (metric.equals(METRIC_NAME_TOTAL_MB_USED)) {
            return METRIC_NAME_TOTAL_MB_USED_ALL_TABLES;
        } else if (metric.equals(METRIC_NAME_TOTAL_QUEUED_TUPLES)) {
            return METRIC_NAME_TOTAL_QUEUED_TUPLES_ALL_TABLES;
        } else if (metric.equals(FILTERED_METRIC_NAME_SESSION_QUERIES)) {
            return FILTERED_METRIC_NAME_SESSION_QUERIES_ALL_TABLES;
        }
        return "";
    }

}
