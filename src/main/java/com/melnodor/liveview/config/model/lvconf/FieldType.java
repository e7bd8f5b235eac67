/*
 * JAXB binding of one table field, read from the name, type and description attributes; type text
 * maps through DataTypeType's enum values, so type="long" becomes LONG, and a missing attribute
 * leaves null.
 */
package com.melnodor.liveview.config.model.lvconf;

import com.melnodor.liveview.internal.protocol.jaxb.DataTypeType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A field of a data table.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldType {
	@XmlAttribute
	private String name;
	@XmlAttribute
	private DataTypeType type;
	@XmlAttribute
	private String description;

	public String getName() { return name; }
	public void setName(String v) { name = v; }
	public DataTypeType getType() { return type; }
	public void setType(DataTypeType v) { type = v; }
	public String getDescription() { return description; }
	public void setDescription(String v) { description = v; }
}
