/*
 * Marks where a delete query's result ends. dispatch calls the listener's deleteEnd, so the event
 * itself picks the listener method without a type check.
 */
package com.melnodor.liveview.server.event.query;

import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;

/** Ends the result of a delete query. */
public class EndDeleteEvent extends QueryEvent {
	private static final long serialVersionUID = 1L;

	public EndDeleteEvent(Object source) {
		super(source);
	}

	@Override
	public void dispatch(QueryEventListener listener) {
		listener.deleteEnd(this);
	}
}
