// Stand-in for the StreamBase client library: tuple schemas.
package com.melnodor.sb;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** An ordered list of named, typed fields. Schemas are equal when their fields are, whatever their names. */
public class Schema implements Serializable, Iterable<Schema.Field> {
	private final String name;
	private final List<Field> fields;
	private transient Map<String, Integer> index;

	/** The fields are copied, each getting its index in this schema. */
	public Schema(String name, Field... fields) {
		this.name = name;
		Field[] copy = new Field[fields.length];
		for (int i = 0; i < fields.length; i++) {
			copy[i] = new Field(fields[i].name, fields[i].type);
			copy[i].description = fields[i].description;
			copy[i].index = i;
		}
		this.fields = Collections.unmodifiableList(Arrays.asList(copy));
	}

	public Schema(String name, List<Field> fields) {
		this(name, fields.toArray(new Field[0]));
	}

	public String getName() {
		return name;
	}

	public List<Field> getFields() {
		return fields;
	}

	public int getFieldCount() {
		return fields.size();
	}

	/** The index of the named field, -1 when there is none. */
	public int getFieldIndex(String fieldName) {
		if (index == null) {
			Map<String, Integer> m = new HashMap<>();
			fields.forEach(f -> m.put(f.name, f.index));
			index = m;
		}
		return index.getOrDefault(fieldName, -1);
	}

	public boolean hasField(String fieldName) {
		return getFieldIndex(fieldName) >= 0;
	}

	public Field getField(int i) throws TupleException {
		if (i < 0 || i >= fields.size()) {
			throw new TupleException("No field " + i + " in " + toHumanString());
		}
		return fields.get(i);
	}

	public Field getField(String fieldName) throws TupleException {
		int i = getFieldIndex(fieldName);
		if (i < 0) {
			throw new TupleException("No field " + fieldName + " in " + toHumanString());
		}
		return fields.get(i);
	}

	/** A tuple of this schema with every field null. */
	public Tuple createTuple() {
		return new Tuple(this);
	}

	@Override
	public Iterator<Field> iterator() {
		return fields.iterator();
	}

	/** The schema as a document: a schema element with one field element (name, type, description) per field. */
	public Document as_xml() throws ParserConfigurationException {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		d.appendChild(toElement(d));
		return d;
	}

	private Element toElement(Document d) {
		Element s = d.createElement("schema");
		if (name != null) {
			s.setAttribute("name", name);
		}
		for (Field f : fields) {
			Element e = d.createElement("field");
			e.setAttribute("name", f.name);
			e.setAttribute("type", f.type.kind == CompleteDataType.TUPLE ? "tuple" : f.type.toHumanString());
			if (f.description != null) {
				e.setAttribute("description", f.description);
			}
			if (f.type.getSchema() != null) {
				e.appendChild(f.type.getSchema().toElement(d));
			}
			s.appendChild(e);
		}
		return s;
	}

	/** For example "(id long, name string)". */
	public String toHumanString() {
		return fields.stream().map(f -> f.name + " " + f.type.toHumanString()).collect(Collectors.joining(", ", "(", ")"));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Schema && ((Schema) o).fields.equals(fields);
	}

	@Override
	public int hashCode() {
		return fields.hashCode();
	}

	@Override
	public String toString() {
		return toHumanString();
	}

	/** A named, typed field; equal to another when name and type are. */
	public static class Field implements Serializable {
		private final String name;
		private final CompleteDataType type;
		private String description;
		private int index = -1;

		public Field(String name, CompleteDataType type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public CompleteDataType getCompleteDataType() {
			return type;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/** The index in the schema that holds this field, -1 before it is in one. */
		public int getIndex() {
			return index;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Field && ((Field) o).name.equals(name) && ((Field) o).type.equals(type);
		}

		@Override
		public int hashCode() {
			return name.hashCode() * 31 + type.hashCode();
		}

		@Override
		public String toString() {
			return name + " " + type.toHumanString();
		}
	}
}
