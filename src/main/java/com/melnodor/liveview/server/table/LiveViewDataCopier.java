package com.melnodor.liveview.server.table;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/** Copies a table row into a query's result row. */
public abstract class LiveViewDataCopier {
	/** Sets the fields of {@code to} from the row {@code from}. */
	public abstract void copyTuple(Tuple from, Tuple to) throws StreamBaseException;
}
