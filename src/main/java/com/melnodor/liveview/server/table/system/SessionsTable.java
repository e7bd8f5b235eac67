/*
 * Presents each client session as a row of the sessions system table, keyed by session id, and
 * keeps the total session counters in step as sessions are inserted and deleted. map copies
 * identity, host, query count, activity and start times, client info, type and timeout into the
 * tuple in schema order.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.server.core.session.AbstractSession;
import com.melnodor.liveview.server.metrics.LVMetrics;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * Contains Session-specific information from the LiveView Client Agent connection 
 * and the System Handler servicing thereof.  
 */
public class SessionsTable extends AbstractObjectTable<AbstractSession> {

    /**
     * Constructor
     */
    public SessionsTable() {
        super(com.melnodor.liveview.server.systemtables.SessionsTable.getSchema(), "LVSessions");
        setDescription("Session information including remote host, recent activity");
        setShortDescription("Session Information");
    }

    @Override
    protected String getNaturalKey(AbstractSession t) {
        return t.getId();
    }

    @Override
    protected void map(int offset, Tuple tuple, AbstractSession t) {
        try {
            tuple.setString(offset++, t.getId());
            tuple.setString(offset++, t.getSessionInfo().getPrincipalName());          
            tuple.setString(offset++, t.getHost());
            tuple.setInt(offset++, t.getQueryCount());
            // The access and start times are wrapped with the Timestamp constructor directly.
            tuple.setTimestamp(offset++, new Timestamp(t.getLastAccessTime()));
            // A null last request becomes an empty string; client info gets no such guard.
            tuple.setString(offset++, t.getLastRequest() == null ? "" : t.getLastRequest());
            tuple.setString(offset++, t.getClientInfo());
            tuple.setTimestamp(offset++, new Timestamp(t.getStartTimestamp()));
            tuple.setString(offset++, t.getType().name());
            tuple.setLong(offset++, t.getTimeout());

        } catch (TupleException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public String getNaturalKeyField() {
        return "SID";
    }

    @Override
    protected void updateMetrics(AbstractSession value, callerMethod caller) {
        // Without an LVMetrics instance nothing is counted.
        LVMetrics metrics = LVMetrics.getInstance();
        if(metrics == null) {
            return;
        }
        switch( caller ) {
        case INSERT:
            // Session counters carry no table label, so null is passed as the second argument.
            metrics.incrementCounter(LVMetrics.METRIC_NAME_TOTAL_SESSIONS, null);
            // The filtered counter changes only through filter, which here receives the username
            // rather than the principal name written to the row.
            metrics.filter(value.getUsername(), () -> {
                metrics.incrementCounter(LVMetrics.FILTERED_METRIC_NAME_TOTAL_SESSIONS, null);
            }); 
            break;
        case DELETE:
            metrics.decrementCounter(LVMetrics.METRIC_NAME_TOTAL_SESSIONS, null);
            metrics.filter(value.getUsername(), () -> {
                metrics.decrementCounter(LVMetrics.FILTERED_METRIC_NAME_TOTAL_SESSIONS, null);
            });
            break;
        // Updates leave the session counts unchanged.
        default: break;
        }
    }    
}
