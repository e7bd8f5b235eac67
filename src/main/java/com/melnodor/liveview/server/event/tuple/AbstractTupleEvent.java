package com.melnodor.liveview.server.event.tuple;

import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.sb.Tuple;

/** A row event of a query: the row in the query's schema and its row key. */
public abstract class AbstractTupleEvent extends QueryEvent {
	private static final long serialVersionUID = 1L;
	private final long key;
	private final transient Tuple tuple;

	protected AbstractTupleEvent(Object source, long key, Tuple tuple) {
		super(source);
		this.key = key;
		this.tuple = tuple;
	}

	/** The table's internal id of the row, 0 when the table gives none. */
	public long getKey() {
		return key;
	}

	public Tuple getTuple() {
		return tuple;
	}
}
