/*
 * Presents each active query handler as a row of the session queries system table. It also keeps a
 * concurrent map of handlers by id, so queries can be found by table name. insert, update and
 * delete are synchronized and change the parent table first, then mirror the change in the map.
 * map rebuilds readable definition and predicate text from the query model, and updateMetrics
 * adjusts per-table query counters on insert and delete.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.metrics.LVMetrics;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contains the various flavors of Queries in effect in a given Session. 
 */
public final class SessionQueriesTable extends AbstractObjectTable<AbstractQueryHandler> {
	
	/**
	 * Keyed by getNaturalKey, the handler id. Being a ConcurrentHashMap, it lets
	 * getQueriesForTable iterate without taking the lock the mutators hold.
	 */
	Map<String,AbstractQueryHandler> map = new ConcurrentHashMap<>();
  
	/**
	 * Default constructor 
	 */
	public SessionQueriesTable() {
		super(com.melnodor.liveview.server.systemtables.SessionQueriesTable.getSchema(), "LVSessionQueries");
		setDescription("Session Query information including predicate and performance information");
		setShortDescription("Session Queries");
	}

	@Override
	protected String getNaturalKey(AbstractQueryHandler t) {
		return t.getId();
	}

	@Override
	protected void map(int offset, Tuple tuple, AbstractQueryHandler t) {
		try {
			tuple.setString(offset++, t.getSession().getId());
			tuple.setString(offset++, t.getSessionInfo().getPrincipalName());
			tuple.setString(offset++, t.getSessionInfo().getClientInfo());
			tuple.setInt(offset++, t.getQid());
			tuple.setString(offset++, t.getQueryType().toString());
			tuple.setString(offset++, t.getQueryModel().getTable());
			
			// The definition is the projection, or a PIVOT clause, followed by optional GROUP BY,
			// HAVING and ORDER BY. Any exception leaves this column unset.
			try {
				String definition;
				if (t.getQueryModel().hasPivot()) {  // special processing for Pivot query
					String field = t.getQueryModel().getPivotField();

					String prefix = "";
					// An empty or missing pivot field drops the FOR clause, giving "PIVOT sum(x)
					// VALUES[a,b]". A named field gives "PIVOT sum(x) FOR f VALUES[a,b]".
					if (field == null || field.equalsIgnoreCase("")) {
						prefix = " ";
					} else {
						prefix = String.format(" FOR %s ", field);
					}

					definition = String.format("PIVOT %s%sVALUES[%s]", t.getQueryModel().getPivotAggExpression(), prefix,
							t.getQueryModel().getPivotValues());

				} else {
					definition = t.getQueryModel().getProjection();
				}
				// Clauses are appended in a fixed order; for example projection "*" with HAVING "n
				// > 1" gives "* HAVING n > 1".
				if (t.getQueryModel().hasGroupBy()) {
					definition = String.format("%s GROUP BY %s", definition,
							ExprUtil.toString(t.getQueryModel().getGroupBy()));
				}
				if (t.getQueryModel().hasHaving()) {
					definition = String.format("%s HAVING %s", definition, t.getQueryModel().getHaving());
				}
				if (t.getQueryModel().hasOrderBy()) {
					definition = String.format("%s ORDER BY %s", definition, t.getQueryModel().getOrderDefinition());
				}
				tuple.setString(offset, definition);
			} catch (Exception e) {
				// ignore
			}
			// Incremented outside the try, so a failure above still moves on and later columns
			// stay aligned.
			offset++;

			try {
				// create predicate string so we will match what the user thinks we are processing
				String pred = "";
				if (t.getQueryModel().hasPredicate()) {
					// When LIVEVIEW_SYSTEM_TABLE_VIEW_RLS_PREDICATE is true the raw predicate is
					// shown; otherwise the displayable one is.
					pred = LiveViewProperties.Server.LIVEVIEW_SYSTEM_TABLE_VIEW_RLS_PREDICATE ?        
							t.getQueryModel().getPredicate() : 
								t.getQueryModel().getDisplayablePredicate();
				}
				if (pred == null) {
					pred = ""; 
				}
				String timescale = "";
				String limit = "";
				// A failure while reading the window fields leaves timescale empty instead of
				// losing the whole predicate column.
				try {  
					String field = t.getQueryModel().getTimestampField();
					String start = t.getQueryModel().getWindowStartExpr();
					String end = t.getQueryModel().getWindowEndExpr();
					if (!Util.isEmpty(field) 
							&& !Util.isEmpty(start) && !Util.isEmpty(end)) {
						// The window is added only when field, start and end are all non-empty,
						// giving for example " WHEN t BETWEEN a AND b" with a leading space.
						timescale = Msg.format(" WHEN {0} BETWEEN {1} AND {2}",  field, start, end);
					}
				} catch (Exception e) {
					// ignore
				}
				if (t.getQueryModel().hasLimit()) {
					String prefix = "";
					// A space separates LIMIT from a non-empty predicate or time window. With
					// neither, it yields just "LIMIT n ".
					if (! "".equalsIgnoreCase(pred + timescale)) {
						prefix = " ";  // add in the missing space
					}
					limit = Msg.format("{0}LIMIT {1} ", prefix, t.getQueryModel().getLimit());
				}

				// The parts join as predicate, window, limit; for example predicate "x > 1" with
				// limit 10 gives "x > 1 LIMIT 10 ".
				pred += timescale;
				pred += limit;
				tuple.setString(offset, pred);
			} catch (Exception e) {
				// If building the text fails, the handler's own query string is written instead.
				tuple.setString(offset, t.getQuery()); // should not happen, but bullet-proofing
			}
			offset++;
			
			tuple.setBoolean(offset++, t.isEndOfSnapshot());
			long snapshotTime = 0;
			if (t.isEndOfSnapshot()) {
				// Snapshot duration is end minus begin time, and stays 0 until the snapshot has
				// finished.
				snapshotTime = t.snapshotEndTime() - t.snapshotBeginTime();
			}
			tuple.setLong(offset++, snapshotTime);
			// An empty string marks a handler with no recorded exception.
			tuple.setString(offset++, t.getException() != null ? t.getException().getMessage() : "");
			tuple.setInt(offset++, t.getSnapshotAdds());
			tuple.setInt(offset++, t.getAdded());
			tuple.setInt(offset++, t.getUpdated());
			tuple.setInt(offset++, t.getDeleted());
			tuple.setInt(offset++, t.getSent());
			tuple.setInt(offset++, t.getPending());
			tuple.setString(offset++, t.getRemoteUri());
			tuple.setString(offset++, t.getServerQid());
		} catch (TupleException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getNaturalKeyField() {
		// Two key columns, although getNaturalKey returns only the handler id.
		return "SID,QID";
	}
	
	@Override
	public synchronized void delete(AbstractQueryHandler val) {
		// The map changes right after the parent table inside one synchronized method, so other
		// mutators cannot run between the two steps.
		super.delete(val);
		map.remove(getNaturalKey(val));
	}
	
	@Override
	public synchronized void insert(AbstractQueryHandler val) {
		super.insert(val);
		map.put(getNaturalKey(val), val);
	}

	@Override
	public synchronized void update(AbstractQueryHandler val) {
		super.update(val);
		map.put(getNaturalKey(val), val);
	}
	
	/**
	 * Provides a subset of all Queries in place, across all Sessions.
	 * @param tableName table we want to get Queries for
	 * @return result collection
	 */
	public Collection<AbstractQueryHandler> getQueriesForTable(String tableName) {
		Collection<AbstractQueryHandler> result = new ArrayList<>();
		for (AbstractQueryHandler h : map.values()) {
			// tableName must not be null; a handler whose model has a null table never matches.
			if (tableName.equals(h.getQueryModel().getTable())) {
				result.add(h);
			}
		}
		return result;
	}
	
    @Override
    protected void updateMetrics(AbstractQueryHandler value, callerMethod caller) {
        // Without an LVMetrics instance the method does nothing.
        LVMetrics metrics = LVMetrics.getInstance();
        if (metrics == null) {
            return;
        }
        String tableName = value.getQueryModel().getTable();
        // Tables listed in TABLES_NOT_INCLUDED are not counted at all.
        if (LVMetrics.TABLES_NOT_INCLUDED.contains(tableName)) {
            return;
        }
        switch (caller) {
        case INSERT:
            metrics.incrementCounter(LVMetrics.METRIC_NAME_SESSION_QUERIES, tableName);
            // The filtered counter changes only through the filter call, which receives the
            // principal name.
            metrics.filter(value.getSessionInfo().getPrincipalName(), () -> {
                metrics.incrementCounter(LVMetrics.FILTERED_METRIC_NAME_SESSION_QUERIES, tableName);
            });
            break;
        case DELETE:
            metrics.decrementCounter(LVMetrics.METRIC_NAME_SESSION_QUERIES, tableName);
            metrics.filter(value.getSessionInfo().getPrincipalName(), () -> {
                metrics.decrementCounter(LVMetrics.FILTERED_METRIC_NAME_SESSION_QUERIES, tableName);
            });
            break;
        // Updates move no counters; only inserts and deletes change the per-table count.
        default:
            break;

        }
    }

}
