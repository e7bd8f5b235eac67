package com.melnodor.liveview.internal.protocol.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Field data types as written in .lvconf files and protocol schemas.
 */
@XmlEnum
public enum DataTypeType {
	@XmlEnumValue("bool") BOOL,
	@XmlEnumValue("int") INT,
	@XmlEnumValue("long") LONG,
	@XmlEnumValue("double") DOUBLE,
	@XmlEnumValue("string") STRING,
	@XmlEnumValue("timestamp") TIMESTAMP,
	@XmlEnumValue("blob") BLOB
}
