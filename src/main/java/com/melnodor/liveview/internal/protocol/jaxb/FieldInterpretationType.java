/*
 * JAXB binding of a field name and its repeated semanticInterpretation elements; the list is
 * created on first access and returned live, so what callers add to it is what gets marshalled.
 */
package com.melnodor.liveview.internal.protocol.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The semantic interpretation contexts of one field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldInterpretationType {
	private String fieldName;
	private List<String> semanticInterpretation;

	public String getFieldName() { return fieldName; }
	public void setFieldName(String v) { fieldName = v; }
	public List<String> getSemanticInterpretation() {
		if (semanticInterpretation == null) semanticInterpretation = new ArrayList<>();
		return semanticInterpretation;
	}
}
