/*
 * Carries a row removed from a query's result. dispatch calls the listener's tupleRemoved, so code
 * that holds only a QueryEvent reaches the right handler without checking its class.
 */
package com.melnodor.liveview.server.event.tuple;

import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.Tuple;

/** A row removed from a query's result. */
public class TupleRemovedEvent extends AbstractTupleEvent {
	private static final long serialVersionUID = 1L;

	public TupleRemovedEvent(Object source, long key, Tuple tuple, QueryModel query) {
		super(source, key, tuple);
	}

	@Override
	public void dispatch(QueryEventListener listener) {
		listener.tupleRemoved(this);
	}
}
