/*
 * Binds one schema field for JAXB by field access: name and type map to XML attributes, while
 * description and the nested interpretation holder map to child elements. The holder wraps a list
 * of interpretation strings.
 */
package com.melnodor.liveview.internal.protocol.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A schema field in the protocol: name, type, description and semantic interpretations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TypedFieldType {
	@XmlAttribute
	private String name;
	@XmlAttribute
	private DataTypeType type;
	private String description;
	private SemanticInterpretation semanticInterpretation;

	public String getName() { return name; }
	public void setName(String v) { name = v; }
	public DataTypeType getType() { return type; }
	public void setType(DataTypeType v) { type = v; }
	public String getDescription() { return description; }
	public void setDescription(String v) { description = v; }
	/**
	 * Returns null when no interpretation element was read, because nothing here creates the
	 * holder.
	 */
	public SemanticInterpretation getSemanticInterpretation() { return semanticInterpretation; }

	/** The field's interpretation contexts. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SemanticInterpretation {
		private List<String> interpretation;

		public List<String> getInterpretation() {
			// Created on first access, so callers never see null and can add entries to the
			// returned list.
			if (interpretation == null) interpretation = new ArrayList<>();
			return interpretation;
		}
	}
}
