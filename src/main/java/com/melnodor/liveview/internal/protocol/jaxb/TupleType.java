package com.melnodor.liveview.internal.protocol.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A row: one field per schema field, in schema order; a null value has no value attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TupleType {
	private List<Field> field;

	public List<Field> getField() {
		if (field == null) field = new ArrayList<>();
		return field;
	}

	/** A field value as text: numbers and booleans as Java prints them, timestamps as epoch millis, blobs as base64. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Field {
		@XmlAttribute
		private String name;
		@XmlAttribute
		private String value;

		public Field() {
		}

		public Field(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() { return name; }
		public String getValue() { return value; }
	}
}
