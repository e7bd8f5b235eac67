package com.melnodor.liveview.server.event.tuple;

import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.Tuple;

import java.util.List;

/** A changed row of a query's result, with the indexes of its changed fields. */
public class TupleUpdatedEvent extends AbstractTupleEvent {
	private static final long serialVersionUID = 1L;
	private final List<Integer> changedFields;

	public TupleUpdatedEvent(Object source, long key, Tuple tuple, List<Integer> changedFields, QueryModel query) {
		super(source, key, tuple, query);
		this.changedFields = changedFields;
	}

	/** Indexes, in the query's schema, of the fields that changed. */
	public List<Integer> getChangedFields() {
		return changedFields;
	}

	@Override
	public void dispatch(QueryEventListener listener) {
		listener.tupleUpdated(this);
	}
}
