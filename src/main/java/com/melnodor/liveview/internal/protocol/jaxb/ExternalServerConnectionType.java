package com.melnodor.liveview.internal.protocol.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlValue;

/**
 * A table provider: its id, the Java class that implements it and its parameters (a key may repeat).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExternalServerConnectionType {
	@XmlAttribute
	private String id;
	/** The provider's Java class name ("liveview" or none: the remote LiveView provider). */
	@XmlAttribute
	private String type;
	@XmlElementWrapper(name = "parameters")
	@XmlElement(name = "parameter")
	private List<Parameter> parameters;

	public String getId() { return id; }
	public String getType() { return type; }
	public List<Parameter> getParameters() {
		if (parameters == null) parameters = new ArrayList<>();
		return parameters;
	}

	/** One key and value. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Parameter {
		@XmlAttribute
		private String key;
		@XmlValue
		private String value;

		public String getKey() { return key; }
		public String getValue() { return value; }
	}
}
