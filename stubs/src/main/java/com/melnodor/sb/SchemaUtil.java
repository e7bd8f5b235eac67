// Stand-in for the StreamBase client library: schema helpers.
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.List;

/** Schema helpers. */
public final class SchemaUtil {
	private SchemaUtil() {
	}

	/** A schema of the same name with the fields appended; a name already present is an error. */
	public static Schema addFields(Schema schema, Schema.Field... fields) throws StreamBaseException {
		List<Schema.Field> all = new ArrayList<>(schema.getFields());
		for (Schema.Field f : fields) {
			if (all.stream().anyMatch(x -> x.getName().equals(f.getName()))) {
				throw new StreamBaseException("Duplicate field " + f.getName());
			}
			all.add(f);
		}
		return new Schema(schema.getName(), all);
	}
}
