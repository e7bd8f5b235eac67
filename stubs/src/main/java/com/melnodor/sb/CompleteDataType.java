// Stand-in for the StreamBase client library: field data types.
package com.melnodor.sb;

import java.io.Serializable;
import java.util.Objects;

/** The type of a field: bool, int, long, double, string, timestamp, blob, or tuple of a schema. */
public final class CompleteDataType implements Serializable {
	static final int BOOL = 0, INT = 1, LONG = 2, DOUBLE = 3, STRING = 4, TIMESTAMP = 5, BLOB = 6, TUPLE = 7;
	private static final String[] NAMES = {"bool", "int", "long", "double", "string", "timestamp", "blob", "tuple"};
	private static final CompleteDataType[] SIMPLE = new CompleteDataType[TUPLE];
	static {
		for (int i = 0; i < TUPLE; i++) {
			SIMPLE[i] = new CompleteDataType(i, null);
		}
	}

	final int kind;
	private final Schema schema;

	private CompleteDataType(int kind, Schema schema) {
		this.kind = kind;
		this.schema = schema;
	}

	public static CompleteDataType forBool() {
		return SIMPLE[BOOL];
	}

	public static CompleteDataType forInt() {
		return SIMPLE[INT];
	}

	public static CompleteDataType forLong() {
		return SIMPLE[LONG];
	}

	public static CompleteDataType forDouble() {
		return SIMPLE[DOUBLE];
	}

	public static CompleteDataType forString() {
		return SIMPLE[STRING];
	}

	public static CompleteDataType forTimestamp() {
		return SIMPLE[TIMESTAMP];
	}

	public static CompleteDataType forBlob() {
		return SIMPLE[BLOB];
	}

	public static CompleteDataType forTuple(Schema schema) {
		return new CompleteDataType(TUPLE, schema);
	}

	/** The schema of a tuple type, null for other types. */
	public Schema getSchema() {
		return schema;
	}

	/** True for int, long and double. */
	public boolean isNumeric() {
		return kind >= INT && kind <= DOUBLE;
	}

	/** Converts a value to this type: numbers between numeric types, millis to timestamp. */
	Object coerce(Object v) throws TupleException {
		if (v == null) {
			return null;
		}
		if (isNumeric() && v instanceof Number) {
			Number n = (Number) v;
			return kind == INT ? (Object) n.intValue() : kind == LONG ? (Object) n.longValue() : (Object) n.doubleValue();
		}
		if (kind == TIMESTAMP && v instanceof Long) {
			return new Timestamp((Long) v);
		}
		Class<?> c = kind == BOOL ? Boolean.class : kind == STRING ? String.class : kind == TIMESTAMP ? Timestamp.class
				: kind == BLOB ? byte[].class : Tuple.class;
		if (!c.isInstance(v)) {
			throw new TupleException("A " + v.getClass().getSimpleName() + " is not a " + toHumanString());
		}
		return v;
	}

	public String toHumanString() {
		return kind == TUPLE ? "tuple" + schema.toHumanString() : NAMES[kind];
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CompleteDataType && ((CompleteDataType) o).kind == kind
				&& Objects.equals(((CompleteDataType) o).schema, schema);
	}

	@Override
	public int hashCode() {
		return kind * 31 + Objects.hashCode(schema);
	}

	@Override
	public String toString() {
		return toHumanString();
	}
}
