package com.melnodor.liveview.server.event.tuple;

import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.Tuple;

/** A row event of a query: the row in the query's schema and its row key. */
public abstract class AbstractTupleEvent extends QueryEvent {
	private static final long serialVersionUID = 1L;
	private final long key;
	private final transient Tuple tuple;
	private final transient QueryModel query;

	protected AbstractTupleEvent(Object source, long key, Tuple tuple, QueryModel query) {
		super(source);
		this.key = key;
		this.tuple = tuple;
		this.query = query;
	}

	/** The table's internal id of the row, 0 when the table gives none. */
	public long getKey() {
		return key;
	}

	public Tuple getTuple() {
		return tuple;
	}

	public QueryModel getQueryModel() {
		return query;
	}
}
