/*
 * Base class for per-query handlers. It listens to table events as a QueryEventListener and passes
 * each event unchanged to sendEvent. It keeps counters and snapshot timings and publishes the
 * handler's state to the session's sessionQueriesTable, throttled to at most about once per
 * PUBLISH_INTERVAL_MS. The register* methods record the snapshot, delete and exception phases, and
 * detach the handler from its table when a snapshot-only query finishes, a delete ends or an
 * exception is raised. closeQueryEndPointHook tears the handler down once: it detaches on the
 * shared pool, then removes the handler from the queries table and the session.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.OutgoingEventNotifier;
import com.melnodor.liveview.server.event.query.BeginDeleteEvent;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndAggGenerationEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.util.Util;

import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractQueryHandler
    implements QueryEventListener, OutgoingEventNotifier {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractQueryHandler.class);

    protected final com.melnodor.liveview.server.table.Table table;
    protected final QueryModel queryModel;
    protected final boolean isSnapshotOnly;
    protected final short qid;
    /**
     * Built from the session id and the short qid, so session "s7" with qid 3 gives "s7:3".
     */
    protected final String fullId;
    /**
     * Stays null until setServerQid is called.
     */
    protected String serverQID = null;
    protected final AbstractSession session;
    protected final AbstractSessionChannel sessionChannel;

    /**
     * Flipped only by setCloseOnFirstExceptionSeen, which uses compareAndSet so that exactly one
     * caller wins.
     */
    protected AtomicBoolean closeOnFirstExceptionSeen = new AtomicBoolean(false);

    /**
     * Set true by registerSnapshotEnd or registerDeleteEnd and never reset here.
     */
    protected boolean endOfSnapshot = false;
    /**
     * Copy of added taken when the snapshot or delete ends, so later live adds do not change it.
     */
    protected int snapshotAdds = 0;
    protected int added = 0;
    protected int updated = 0;
    protected int deleted = 0;
    protected int sent = 0;
    private String backendUri = null;
    /**
     * Starts at construction time, so the first throttled publish from eventsSent waits at least
     * one full interval.
     */
    private long lastPublished = System.currentTimeMillis();
    public final static long PUBLISH_INTERVAL_MS;
    /**
     * True when counters have changed since the last publish to the queries table.
     */
    protected final AtomicBoolean updatePending = new AtomicBoolean(false);
    /**
     * Guards closeQueryEndPointHook so its teardown runs only once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Epoch milliseconds, where 0 means not recorded; registerSnapshotBegin clears the end time
     * back to 0.
     */
    private final AtomicLong snapshotBeginTime = new AtomicLong(0L);
    private final AtomicLong snapshotEndTime = new AtomicLong(0L);
    /**
     * Non-null means the query has failed; getException and getPending read it.
     */
    protected AtomicReference<QueryExceptionEvent> exception = new AtomicReference<>();

    protected AbstractQueryHandler(short qid,
                                   QueryModel qm,
                                   boolean isSnapshotOnly,
                                   com.melnodor.liveview.server.table.Table table,
                                   AbstractSession session,
                                   AbstractSessionChannel sessionChannel) {
        this.qid = qid;
        this.queryModel = qm;
        this.table = table;
        this.isSnapshotOnly = isSnapshotOnly;
        this.session = session;
        this.sessionChannel = sessionChannel;
        this.fullId = session.getId() + ":" + qid;
    }

    public final AbstractSession getSession() {
        return session;
    }

    public final AbstractSession.SessionInfo getSessionInfo() {
        return session.getSessionInfo();
    }

    public AbstractSessionChannel getSessionChannel() {
        return sessionChannel;
    }

    public final String getRemoteUri() {
        return backendUri;
    }

    public final void setRemoteUri(String uri) {
        // Publishes immediately and restarts the throttle clock, so the next eventsSent waits a
        // full interval before publishing again.
        backendUri = uri;
        session.sessionQueriesTable.update(this);
        lastPublished = System.currentTimeMillis();
    }

    @Override
    public void setServerQid(String qid) {
        // Same publish-and-reset behaviour as setRemoteUri.
        serverQID = qid;
        session.sessionQueriesTable.update(this);
        lastPublished = System.currentTimeMillis();
    }

    public String getServerQid() {
        return serverQID;
    }
    
    public final short getQid() {
        return qid;
    }

    @Override
    public final String getId() {
        return fullId;
    }

    public final String getQuery() {
        return queryModel.toString();
    }

    public final LiveViewQueryType getQueryType() {
        return queryModel.getQueryType();
    }

    public final int getAdded() {
        return added;
    }

    public final int getSnapshotAdds() {
        return snapshotAdds;
    }

    public final int getUpdated() {
        return updated;
    }

    public final int getDeleted() {
        return deleted;
    }

    public final int getSent() {
        return sent;
    }

    public final int getPending() {
        if (exception.get() != null) {
            // Query exceptions don't block, so the socket queue size could be very high and not  
            // have a specific meaning.
            return 0;
        }
        return sessionChannel.getQueue().size();
    }

    /**
     * Per-thread marker meaning "publish in progress on this thread". A nested eventsSent on that
     * thread releases a permit instead of publishing recursively.
     */
    private transient ThreadLocal<Semaphore> localEvent = new ThreadLocal<>();
    public final static ThreadPoolExecutor pool;
    static {
        // Read once when the class loads, with a default of 2000 ms and a floor of 100 ms, so a
        // setting of 50 becomes 100.
        long interval = Util.getLongSystemProperty("liveview.query.table.publish.period", 2000L);
        if (interval < 100L) {
            interval = 100L;
        }
        PUBLISH_INTERVAL_MS = interval;
        // Five threads shared by every handler and used only for asynchronous table disconnects.
        pool = (ThreadPoolExecutor)Executors.newFixedThreadPool(5);
    }

    /**
     * Adds amount to sent and publishes only when the interval has passed and this thread is not
     * already publishing. For example, with lastPublished 1000 and an interval of 2000, a call at
     * 3500 publishes because 3000 < 3500, while a call at 2500 only marks updatePending.
     */
    final void eventsSent(int amount) {
        sent+=amount;
        long current = System.currentTimeMillis();
        if(lastPublished + PUBLISH_INTERVAL_MS < current
           && localEvent.get() == null) {
            localEvent.set(new Semaphore(0));
            try {
                session.sessionQueriesTable.update(this);
                lastPublished = current;
                // Any permit released by a nested call during update means counts arrived after
                // the snapshot was taken, so the update stays pending.
                updatePending.set(localEvent.get().availablePermits() > 0);
            }
            finally {
                localEvent.remove();
            }
        }
        else {
            // A nested call during this thread's own publish only signals through the semaphore.
            if(localEvent.get() != null) {
                localEvent.get().release();
            }
            else {
                updatePending.set(true);
            }
        }
    }

    /**
     * Uses the same throttle as eventsSent but has no re-entry guard, and a publish clears the
     * pending flag.
     */
    public void eventsWritten() {
        long current = System.currentTimeMillis();
        if(lastPublished + PUBLISH_INTERVAL_MS < current) {
            session.sessionQueriesTable.update(this);
            lastPublished = current;
            updatePending.set(false);
        }
        else {
            updatePending.set(true);
        }
    }

    public final LiveViewException getException() {
        QueryExceptionEvent e = exception.get();
        if (e != null) {
            return e.getException();
        }
        return null;
    }

    public final boolean isSnapshotOnly() {
        return isSnapshotOnly;
    }

    public final boolean isEndOfSnapshot() {
        return endOfSnapshot;
    }

    public final long snapshotBeginTime() {
        return snapshotBeginTime.get();
    }

    public final long snapshotEndTime() {
        return snapshotEndTime.get();
    }

    /**
     * A LiveViewException from removeListener is logged and swallowed so that teardown continues.
     */
    private final void disconnectFromTable() {
        try {
            table.removeListener(this);
        } catch (LiveViewException e) {
            LOG.warn("Query {} had error disconnecting from table", qid);
        }
    }

    private final void disconnectFromTable(boolean newThread) {
        // When newThread is true, removal runs on the pool and the caller returns without waiting
        // for it.
        if (newThread) {
            // Disconnect asynchronously on the shared pool.
            pool.execute(this::disconnectFromTable);
        } else {
            disconnectFromTable();
        }
    }

    public void closeQueryEndPointHook() {
        // Only the first caller performs teardown, and later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            // Always detaches asynchronously here, before the row is deleted and the session drops
            // the query.
            disconnectFromTable(true);
            session.sessionQueriesTable.delete(this);
            session.removeQuery(this);
        }
    }

    public boolean getCloseOnFirstExceptionSeen() {
        return closeOnFirstExceptionSeen.get();
    }

    /**
     * Returns true only to the first caller.
     */
    public boolean setCloseOnFirstExceptionSeen() {
        return closeOnFirstExceptionSeen.compareAndSet(false, true);
    }

    /**
     * Plain increments without synchronization, which getUpdated, getDeleted and getAdded read.
     */
    public void registerTupleUpdated() {
        ++updated;
    }

    public void registerTupleRemoved() {
        ++deleted;
    }

    public void registerTupleAdded() {
        ++added;

    }

    public void registerSnapshotBegin(BeginSnapshotEvent event) {
        // Clears the end time first, so a running snapshot shows a begin time with no end time.
        snapshotEndTime.set(0);
        snapshotBeginTime.set(System.currentTimeMillis());
        session.sessionQueriesTable.update(this);
    }

    public void registerSnapshotEnd(EndSnapshotEvent event,
                                    boolean newThread) {
        endOfSnapshot = true;
        snapshotAdds = added;
        snapshotEndTime.set(System.currentTimeMillis());
        session.sessionQueriesTable.update(this);
        // Only snapshot-only queries stop listening, and continuous queries stay attached for live
        // updates.
        if (isSnapshotOnly) {
            disconnectFromTable(newThread);
        }
    }

    public void registerDeleteBegin(BeginDeleteEvent event) {
        // A delete reuses the snapshot timing fields to record its duration.
        snapshotBeginTime.set(System.currentTimeMillis());
        session.sessionQueriesTable.update(this);
    }

    public void registerDeleteEnd(EndDeleteEvent event,
                                  boolean newThread) {
        endOfSnapshot = true;
        snapshotAdds = added;
        snapshotEndTime.set(System.currentTimeMillis());
        session.sessionQueriesTable.update(this);
        // A delete end always detaches, whatever the value of isSnapshotOnly.
        disconnectFromTable(newThread);
    }

    public void registerExceptionRaised(QueryExceptionEvent event,
                                        boolean newThread) {
        // The asserts are checked only when assertions are enabled.
        assert event != null;
        assert event.getException() != null;
        LOG.trace("Exception in query {}, {}", qid, event.getException().getLocalizedMessage());
        // Detaches before publishing, so the queries table is updated after listener removal
        // starts.
        disconnectFromTable(newThread);
        session.sessionQueriesTable.update(this);
    }

    @Override
    public EnumSet<LiveViewClientCapability> getClientCapabilities() {
        return session.getClientCapabilities();
    }

    /**
     * All nine listener callbacks forward their event to sendEvent without changing it.
     */
    @Override
    public void tupleAdded(TupleAddedEvent event) {
        sendEvent(event);
    }

    @Override
    public void tupleUpdated(TupleUpdatedEvent event) {
        sendEvent(event);
    }

    @Override
    public void tupleRemoved(TupleRemovedEvent event) {
        sendEvent(event);
    }

    @Override
    public void snapshotBegin(BeginSnapshotEvent event) {
        sendEvent(event);
    }

    @Override
    public void snapshotEnd(EndSnapshotEvent event) {
        sendEvent(event);
    }

    @Override
    public void exceptionRaised(QueryExceptionEvent event) {
        sendEvent(event);
    }

    @Override
    public void deleteBegin(BeginDeleteEvent event) {
        sendEvent(event);
    }

    @Override
    public void deleteEnd(EndDeleteEvent event) {
        sendEvent(event);
    }

    @Override
    public void aggGenEnd(EndAggGenerationEvent event) {
        sendEvent(event);
    }

    public QueryModel getQueryModel() {
        return queryModel;
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }
}
