/*
 * Marks where a query's snapshot starts. dispatch calls the listener's snapshotBegin, so the event
 * itself picks the listener method without a type check.
 */
package com.melnodor.liveview.server.event.query;

import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;

/** Starts the snapshot of a query. */
public class BeginSnapshotEvent extends QueryEvent {
	private static final long serialVersionUID = 1L;

	public BeginSnapshotEvent(Object source) {
		super(source);
	}

	@Override
	public void dispatch(QueryEventListener listener) {
		listener.snapshotBegin(this);
	}
}
