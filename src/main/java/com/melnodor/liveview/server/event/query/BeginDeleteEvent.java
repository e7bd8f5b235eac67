/*
 * Marks where a delete query's result starts. dispatch calls the listener's deleteBegin, so the
 * event itself picks the listener method without a type check.
 */
package com.melnodor.liveview.server.event.query;

import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;

/** Starts the result of a delete query. */
public class BeginDeleteEvent extends QueryEvent {
	private static final long serialVersionUID = 1L;

	public BeginDeleteEvent(Object source) {
		super(source);
	}

	@Override
	public void dispatch(QueryEventListener listener) {
		listener.deleteBegin(this);
	}
}
