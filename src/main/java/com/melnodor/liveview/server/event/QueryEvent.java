package com.melnodor.liveview.server.event;

import com.melnodor.liveview.server.event.query.listener.QueryEventListener;

import java.util.EventObject;

/** A query result event that a table sends to a query's listener. */
public abstract class QueryEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	protected QueryEvent(Object source) {
		super(source);
	}

	/** Hands this event to the listener method of its kind. */
	public abstract void dispatch(QueryEventListener listener);
}
