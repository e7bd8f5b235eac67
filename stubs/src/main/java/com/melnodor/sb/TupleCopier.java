// Stand-in for the StreamBase client library: tuple copying between schemas.
package com.melnodor.sb;

/** Copies the fields of one schema into the same-named fields of another. */
public class TupleCopier {
	private final int[] from;

	/**
	 * @param strict when true, every target field must exist in the source schema; otherwise such
	 *            fields are left as they are
	 */
	public TupleCopier(Schema source, Schema target, boolean strict) throws TupleException {
		from = new int[target.getFieldCount()];
		for (Schema.Field f : target) {
			from[f.getIndex()] = source.getFieldIndex(f.getName());
			if (strict && from[f.getIndex()] < 0) {
				throw new TupleException("No field " + f.getName() + " in " + source.toHumanString());
			}
		}
	}

	public void copyTuple(Tuple source, Tuple target) throws TupleException {
		for (int i = 0; i < from.length; i++) {
			if (from[i] >= 0) {
				target.setField(i, source.getField(from[i]));
			}
		}
	}
}
