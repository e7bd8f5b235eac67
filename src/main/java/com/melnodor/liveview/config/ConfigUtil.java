/*
 * Converts between three forms of fields and values: .lvconf FieldType lists, protocol SchemaType
 * field lists with text rows, and StreamBase Schema and Tuple objects. Types map through two
 * parallel arrays indexed by DataTypeType ordinal, so conversion in both directions depends on
 * their order. Values travel as text: toField writes a tuple value as a string, and toTuple reads
 * strings back through parse. Both switch on the field's protocol type. Both schema builders go
 * through field, which rejects untyped fields.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.internal.protocol.jaxb.DataTypeType;
import com.melnodor.liveview.internal.protocol.jaxb.SchemaType;
import com.melnodor.liveview.internal.protocol.jaxb.TupleType;
import com.melnodor.liveview.internal.protocol.jaxb.TypedFieldType;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Conversions between .lvconf fields, protocol schemas and rows, and StreamBase schemas and tuples.
 */
public final class ConfigUtil {
	/** The fields the server adds in front of every data table's fields. */
	public static final List<String> INTERNAL_FIELDS = List.of("CQSInternalID", "CQSSequenceNumber", "CQSErrorCode");

	private static final DataTypeType[] TYPES = DataTypeType.values();
	/**
	 * Entry i is the StreamBase type for the DataTypeType with ordinal i, so the order must stay
	 * BOOL, INT, LONG, DOUBLE, STRING, TIMESTAMP, BLOB. An enum constant with no entry here makes
	 * toCompleteDataType throw ArrayIndexOutOfBoundsException.
	 */
	private static final CompleteDataType[] COMPLETE_TYPES = {CompleteDataType.forBool(), CompleteDataType.forInt(),
		CompleteDataType.forLong(), CompleteDataType.forDouble(), CompleteDataType.forString(),
		CompleteDataType.forTimestamp(), CompleteDataType.forBlob()};

	private ConfigUtil() {
	}

	public static FieldType createFieldType(String name, DataTypeType type, String description) {
		FieldType f = new FieldType();
		f.setName(name);
		f.setType(type);
		f.setDescription(description);
		return f;
	}

	private static CompleteDataType toCompleteDataType(DataTypeType type) {
		// For example, TIMESTAMP has ordinal 5 and gives the forTimestamp entry.
		return COMPLETE_TYPES[type.ordinal()];
	}

	/** The protocol type of a field type; tuple types have none. */
	private static DataTypeType toDataTypeType(CompleteDataType type) {
		// Lookup uses equals against the seven supported types. Any other type, such as a tuple
		// type, gives -1.
		int i = Arrays.asList(COMPLETE_TYPES).indexOf(type);
		if (i < 0) {
			throw new IllegalArgumentException("No protocol type for " + type.toHumanString());
		}
		return TYPES[i];
	}

	/** The schema of .lvconf fields. */
	public static Schema toSchema(String name, List<FieldType> fields) {
		List<Schema.Field> list = new ArrayList<>();
		for (FieldType ft : fields) {
			list.add(field(ft.getName(), ft.getType(), ft.getDescription()));
		}
		return new Schema(name, list);
	}

	/** The schema of a protocol field list. */
	public static Schema toSchema(String name, SchemaType schema) {
		return new Schema(name, schema.getField().stream().map(t -> field(t.getName(), t.getType(), t.getDescription()))
			.collect(Collectors.toList()));
	}

	private static Schema.Field field(String name, DataTypeType type, String description) {
		// A field with no type fails here, with its name in the message, instead of failing later
		// at ordinal().
		if (type == null) {
			throw new IllegalArgumentException("Field " + name + " has no type");
		}
		Schema.Field f = new Schema.Field(name, toCompleteDataType(type));
		f.setDescription(description);
		return f;
	}

	/** The protocol field list; without includeInternal the internal fields are left out. */
	public static SchemaType toSchemaType(List<Schema.Field> fields, boolean includeInternal) {
		SchemaType s = new SchemaType();
		for (Schema.Field f : fields) {
			// Filtering goes by name only, so a user field named CQSErrorCode is dropped too when
			// includeInternal is false.
			if (includeInternal || !INTERNAL_FIELDS.contains(f.getName())) {
				TypedFieldType t = new TypedFieldType();
				t.setName(f.getName());
				t.setType(toDataTypeType(f.getCompleteDataType()));
				t.setDescription(f.getDescription());
				s.getField().add(t);
			}
		}
		return s;
	}

	/** The field's value in the tuple as protocol text (see TupleType.Field). */
	public static TupleType.Field toField(Schema.Field f, Tuple tuple) {
		Object v;
		try {
			v = tuple.getField(f);
		} catch (TupleException e) {
			// The TupleException becomes an IllegalArgumentException that keeps its message and
			// cause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		// Null stays null, timestamps become their millisecond count, blobs become Base64 text and
		// all other values use String.valueOf, so a double 2.5 becomes "2.5". parse reads these
		// same forms back.
		String text = v == null ? null : v instanceof Timestamp ? String.valueOf(((Timestamp) v).toMsecs())
			: v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : String.valueOf(v);
		return new TupleType.Field(f.getName(), text);
	}

	/** A tuple of the schema from protocol text; fields the row does not name stay null. */
	public static Tuple toTuple(TupleType row, Schema schema) throws TupleException {
		Tuple t = schema.createTuple();
		for (TupleType.Field f : row.getField()) {
			String v = f.getValue();
			if (v == null) {
				continue;
			}
			DataTypeType type = toDataTypeType(schema.getField(f.getName()).getCompleteDataType());
			try {
				// NumberFormatException for bad numbers and IllegalArgumentException for bad
				// Base64 or bool text are both caught here. For example, "abc" for an int field
				// qty gives "Bad value 'abc' for int field qty".
				t.setField(f.getName(), parse(type, v));
			} catch (IllegalArgumentException e) {
				throw new TupleException("Bad value '" + v + "' for " + type.name().toLowerCase() + " field " + f.getName());
			}
		}
		return t;
	}

	private static Object parse(DataTypeType type, String v) {
		switch (type) {
			case BOOL:
				// Boolean.valueOf would read any other text, such as "yes", as false, so only true
				// or false in any letter case is accepted.
				if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
					throw new IllegalArgumentException(v);
				}
				return Boolean.valueOf(v);
			case INT: return Integer.valueOf(v);
			case LONG:
			// Timestamps arrive as the millisecond count that toField writes.
			case TIMESTAMP: return Long.valueOf(v);
			case DOUBLE: return Double.valueOf(v);
			case BLOB: return Base64.getDecoder().decode(v);
			// STRING is the only constant left, and it keeps the text as it is.
			default: return v;
		}
	}

	/** The key field names of the table, in order. */
	public static List<String> getPrimaryKeyFields(TableType tt) {
		String key = tt.getPrimaryKey();
		// Trims the text, then splits on runs of commas and whitespace, so " a, b  c" gives [a, b,
		// c]. Each call returns a new mutable list.
		return key == null || key.isBlank() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(key.trim().split("[,\\s]+")));
	}
}
