/*
 * Marks where a query's snapshot ends. dispatch calls the listener's snapshotEnd, so the event
 * itself picks the listener method without a type check.
 */
package com.melnodor.liveview.server.event.query;

import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;

/** Ends the snapshot of a query. */
public class EndSnapshotEvent extends QueryEvent {
	private static final long serialVersionUID = 1L;

	public EndSnapshotEvent(Object source) {
		super(source);
	}

	@Override
	public void dispatch(QueryEventListener listener) {
		listener.snapshotEnd(this);
	}
}
