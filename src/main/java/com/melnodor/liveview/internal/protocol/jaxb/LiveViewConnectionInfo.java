package com.melnodor.liveview.internal.protocol.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * What a server tells a connecting client: its engine URI, version and capabilities.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LiveViewConnectionInfo {
	private String serverURI;
	private String version;
	/** Simple class names of the LiveViewServerCapability classes the server has. */
	@XmlElement(name = "capability")
	private List<String> capabilities;

	public String getServerURI() { return serverURI; }
	public void setServerURI(String v) { serverURI = v; }
	public String getVersion() { return version; }
	public void setVersion(String v) { version = v; }
	public List<String> getCapabilities() {
		if (capabilities == null) capabilities = new ArrayList<>();
		return capabilities;
	}
}
