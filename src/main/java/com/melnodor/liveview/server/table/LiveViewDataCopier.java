package com.melnodor.liveview.server.table;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;

/** Copies a table row into a query's result row. */
public abstract class LiveViewDataCopier {
	/** the schema the copier works on. */
	protected final Schema work;
	/** copies source rows into the work schema, null when the source is that schema. */
	private final TupleCopier toWork;

	/**
	 * @param source the schema of the rows given
	 * @param work the schema the copier reads fields from
	 */
	protected LiveViewDataCopier(Schema source, Schema work) throws StreamBaseException {
		this.work = work;
		this.toWork = source.equals(work) ? null : new TupleCopier(source, work, false);
	}

	/** @return the row as a tuple of the work schema */
	protected Tuple toWork(Tuple from) throws StreamBaseException {
		if (toWork == null) {
			return from;
		}
		Tuple t = work.createTuple();
		toWork.copyTuple(from, t);
		return t;
	}

	/** Sets the fields of {@code to} from the row {@code from}. */
	public abstract void copyTuple(Tuple from, Tuple to) throws StreamBaseException;
}
