// Stand-in for the StreamBase client library: connection settings.
package com.melnodor.sb.client;

/** Settings of engine connections. */
public class ClientSettings {
	private final boolean tcpNoDelay;
	private int xmlRpcTimeoutMS = 10000;

	/** Settings with TCP no-delay on. */
	public ClientSettings() {
		this(true);
	}

	public ClientSettings(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	/** How long connecting and each request to the engine may take, in milliseconds (default 10000). */
	public int getXmlRpcTimeoutMS() {
		return xmlRpcTimeoutMS;
	}

	public void setXmlRpcTimeoutMS(int xmlRpcTimeoutMS) {
		this.xmlRpcTimeoutMS = xmlRpcTimeoutMS;
	}
}
