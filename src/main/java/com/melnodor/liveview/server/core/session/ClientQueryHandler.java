/*
 * Handles one client query's events. Each event is counted by its kind in the base handler's
 * statistics and then queued on the client session's channel for the client to fetch. Events that
 * arrive after the query closed are dropped without being counted or queued.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.liveview.server.event.query.BeginDeleteEvent;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.Table;

/**
 * A client query: counts its events and queues them on the session's channel.
 */
public class ClientQueryHandler extends AbstractQueryHandler {

	/**
	 * Package-private, so only classes in this package create handlers.
	 */
	ClientQueryHandler(short qid, QueryModel qm, boolean isSnapshotOnly, Table table, ClientSession session,
			ClientSessionChannel channel) {
		super(qid, qm, isSnapshotOnly, table, session, channel);
	}

	@Override
	public void sendEvent(QueryEvent event) {
		if (isClosed()) {
			return;
		}
		// Event kinds not listed here, and errors after the first, are still queued below; only
		// the counting is skipped for them.
		if (event instanceof TupleAddedEvent) {
			registerTupleAdded();
		} else if (event instanceof TupleUpdatedEvent) {
			registerTupleUpdated();
		} else if (event instanceof TupleRemovedEvent) {
			registerTupleRemoved();
		} else if (event instanceof BeginSnapshotEvent b) {
			registerSnapshotBegin(b);
		} else if (event instanceof EndSnapshotEvent e) {
			registerSnapshotEnd(e, true);
		} else if (event instanceof BeginDeleteEvent b) {
			registerDeleteBegin(b);
		} else if (event instanceof EndDeleteEvent e) {
			registerDeleteEnd(e, true);
		} else if (event instanceof QueryExceptionEvent x) {
			// only the first error is kept; it is what LVSessionQueries shows
			if (exception.compareAndSet(null, x)) {
				// Only the caller that wins the compare-and-set records the error, so of two
				// racing errors exactly one is recorded.
				registerExceptionRaised(x, true);
			}
		}
		((ClientSessionChannel) sessionChannel).send(this, event);
	}
}
