// Stand-in for the StreamBase client library: tuples.
package com.melnodor.sb;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** A row of values typed by its schema, read and written by field index, name or field; fields start null. */
public class Tuple implements Serializable, Cloneable {
	private final Schema schema;
	private Object[] values;

	Tuple(Schema schema) {
		this.schema = schema;
		this.values = new Object[schema.getFieldCount()];
	}

	public Schema getSchema() {
		return schema;
	}

	private int idx(String name) throws TupleException {
		return schema.getField(name).getIndex();
	}

	private Object typed(int i, int kind, boolean primitive) throws TupleException {
		Schema.Field f = schema.getField(i);
		if (f.getCompleteDataType().kind != kind) {
			throw new TupleException("Field " + f.getName() + " is a " + f.getCompleteDataType().toHumanString());
		}
		if (primitive && values[i] == null) {
			// A null field read through a primitive getter such as getInt gives a plain
			// TupleException here, while the StreamBase library throws NullValueException, a
			// TupleException subclass, so code that catches NullValueException itself is never
			// reached against this stub.
			throw new TupleException("Field " + f.getName() + " is null");
		}
		return values[i];
	}

	public Object getField(int i) throws TupleException {
		return values[schema.getField(i).getIndex()];
	}

	public Object getField(String name) throws TupleException {
		return values[idx(name)];
	}

	public Object getField(Schema.Field f) throws TupleException {
		return values[idx(f.getName())];
	}

	/** Sets a value, converted to the field's type (see {@link CompleteDataType}); null clears it. */
	public void setField(int i, Object v) throws TupleException {
		values[i] = schema.getField(i).getCompleteDataType().coerce(v);
	}

	public void setField(String name, Object v) throws TupleException {
		setField(idx(name), v);
	}

	public boolean isNull(int i) throws TupleException {
		return getField(i) == null;
	}

	public boolean isNull(String name) throws TupleException {
		return getField(name) == null;
	}

	public int getInt(int i) throws TupleException {
		return (Integer) typed(i, CompleteDataType.INT, true);
	}

	/** Null for a null field, as for the other object types. */
	public String getString(int i) throws TupleException {
		return (String) typed(i, CompleteDataType.STRING, false);
	}

	public String getString(String name) throws TupleException {
		return getString(idx(name));
	}

	public String getString(Schema.Field f) throws TupleException {
		return getString(idx(f.getName()));
	}

	public Tuple getTuple(int i) throws TupleException {
		return (Tuple) typed(i, CompleteDataType.TUPLE, false);
	}

	public void setInt(int i, int v) throws TupleException {
		setField(i, v);
	}

	public void setInt(String name, int v) throws TupleException {
		setField(name, v);
	}

	public void setLong(int i, long v) throws TupleException {
		setField(i, v);
	}

	public void setDouble(int i, double v) throws TupleException {
		setField(i, v);
	}

	public void setBoolean(int i, boolean v) throws TupleException {
		setField(i, v);
	}

	public void setString(int i, String v) throws TupleException {
		setField(i, v);
	}

	public void setString(String name, String v) throws TupleException {
		setField(name, v);
	}

	public void setTimestamp(int i, Timestamp v) throws TupleException {
		setField(i, v);
	}

	public void setTimestamp(String name, Timestamp v) throws TupleException {
		setField(name, v);
	}

	public void setTimestamp(Schema.Field f, Timestamp v) throws TupleException {
		setField(f.getName(), v);
	}

	public void setTuple(int i, Tuple v) throws TupleException {
		setField(i, v);
	}

	/** A copy with its own values (nested tuples and blobs are shared). */
	@Override
	public Tuple clone() throws CloneNotSupportedException {
		Tuple t = (Tuple) super.clone();
		t.values = values.clone();
		return t;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tuple && ((Tuple) o).schema.equals(schema) && Arrays.deepEquals(((Tuple) o).values, values);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(values);
	}

	/** For example "name=x,count=3". */
	@Override
	public String toString() {
		return IntStream.range(0, values.length).mapToObj(i -> schema.getFields().get(i).getName() + "="
				+ (values[i] instanceof byte[] ? Arrays.toString((byte[]) values[i]) : values[i])).collect(Collectors.joining(","));
	}
}
