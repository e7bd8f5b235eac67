/*
 * Binds a schema's field list for JAXB by field access.
 */
package com.melnodor.liveview.internal.protocol.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A schema as a field list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaType {
	private List<TypedFieldType> field;

	public List<TypedFieldType> getField() {
		// Creates the list on first access, so callers never get null and can add fields to it.
		if (field == null) field = new ArrayList<>();
		return field;
	}
}
