// Stand-in for the StreamBase client library: tuples from JSON.
package com.melnodor.sb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

/** Fills tuples from JSON text. */
public final class TupleJSONUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private TupleJSONUtil() {
	}

	/**
	 * Sets the fields named in a JSON object; loose: unknown names are skipped and values are
	 * converted from numbers, booleans or their strings; a timestamp is milliseconds.
	 */
	public static void setTupleFromJSONLoose(Tuple tuple, String json) throws TupleException {
		JsonNode root;
		try {
			root = MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			throw new TupleException("Bad JSON: " + e.getOriginalMessage());
		}
		if (root == null || !root.isObject()) {
			throw new TupleException("Not a JSON object: " + json);
		}
		for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> e = it.next();
			int i = tuple.getSchema().getFieldIndex(e.getKey());
			if (i < 0) {
				continue;
			}
			JsonNode n = e.getValue();
			CompleteDataType t = tuple.getSchema().getField(i).getCompleteDataType();
			try {
				tuple.setField(i, n.isNull() ? null : t.kind == CompleteDataType.TUPLE ? fromJSON(t.getSchema(), n)
						: t.kind == CompleteDataType.BOOL ? Boolean.parseBoolean(n.asText())
						: t.kind == CompleteDataType.STRING ? n.asText()
						: t.kind == CompleteDataType.BLOB ? n.binaryValue()
						: t.kind == CompleteDataType.DOUBLE ? (Object) Double.parseDouble(n.asText())
						: (Object) Long.parseLong(n.asText()));
			} catch (NumberFormatException | java.io.IOException x) {
				throw new TupleException("Bad value for " + e.getKey() + ": " + n);
			}
		}
	}

	private static Tuple fromJSON(Schema s, JsonNode n) throws TupleException {
		Tuple t = s.createTuple();
		setTupleFromJSONLoose(t, n.toString());
		return t;
	}
}
