/*
 * Carries a changed row of a query's result. dispatch calls the listener's tupleUpdated, so code
 * that holds only a QueryEvent reaches the right handler without testing its class; only the key
 * and row are kept.
 */
package com.melnodor.liveview.server.event.tuple;

import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.Tuple;

import java.util.List;

/** A changed row of a query's result. */
public class TupleUpdatedEvent extends AbstractTupleEvent {
	private static final long serialVersionUID = 1L;

	public TupleUpdatedEvent(Object source, long key, Tuple tuple, List<Integer> changedFields, QueryModel query) {
		super(source, key, tuple);
	}

	@Override
	public void dispatch(QueryEventListener listener) {
		listener.tupleUpdated(this);
	}
}
