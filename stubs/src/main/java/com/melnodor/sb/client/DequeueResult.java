// Stand-in for the StreamBase client library: tuples dequeued from a stream.
package com.melnodor.sb.client;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.Iterator;
import java.util.List;

/** A batch of tuples of one output stream. */
public class DequeueResult implements Iterable<Tuple> {
	private final Schema schema;
	private final List<Tuple> tuples;

	public DequeueResult(Schema schema, List<Tuple> tuples) {
		this.schema = schema;
		this.tuples = tuples;
	}

	public Schema getSchema() {
		return schema;
	}

	@Override
	public Iterator<Tuple> iterator() {
		return tuples.iterator();
	}
}
