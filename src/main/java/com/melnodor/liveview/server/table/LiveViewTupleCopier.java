package com.melnodor.liveview.server.table;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;

/** Projects a row onto the same-named fields of the query schema. */
public class LiveViewTupleCopier extends LiveViewDataCopier {
	private final TupleCopier project;

	/** @param source the schema of the rows given, the same as work */
	public LiveViewTupleCopier(Schema source, Schema work, Schema target) throws StreamBaseException {
		project = new TupleCopier(work, target, true);
	}

	@Override
	public void copyTuple(Tuple from, Tuple to) throws StreamBaseException {
		project.copyTuple(from, to);
	}
}
