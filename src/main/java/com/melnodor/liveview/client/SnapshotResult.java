/*
 * Hands out the rows of a finished snapshot one at a time through the list's own iterator; once
 * consumed, it cannot be restarted.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

import java.util.Iterator;
import java.util.List;

/** The rows of a snapshot query. */
public class SnapshotResult implements Iterator<Tuple> {
	private final Iterator<Tuple> rows;

	public SnapshotResult(List<Tuple> rows) {
		this.rows = rows.iterator();
	}

	@Override
	public boolean hasNext() {
		return rows.hasNext();
	}

	@Override
	public Tuple next() {
		return rows.next();
	}
}
