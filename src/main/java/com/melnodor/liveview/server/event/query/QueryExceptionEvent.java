/*
 * Carries the LiveView error that ended a query. dispatch routes it to the listener's
 * exceptionRaised, and the client protocol sends the error's type name and message.
 */
package com.melnodor.liveview.server.event.query;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;

/** Reports an error that ends a query. */
public class QueryExceptionEvent extends QueryEvent {
	private static final long serialVersionUID = 1L;
	private final LiveViewException exception;

	public QueryExceptionEvent(Object source, LiveViewException exception) {
		super(source);
		this.exception = exception;
	}

	public LiveViewException getException() {
		return exception;
	}

	@Override
	public void dispatch(QueryEventListener listener) {
		listener.exceptionRaised(this);
	}
}
