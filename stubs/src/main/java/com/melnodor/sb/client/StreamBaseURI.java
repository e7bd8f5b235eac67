// Stand-in for the StreamBase client library: engine URIs.
package com.melnodor.sb.client;

/** An engine address: {@code sb://host[:port][/path][;user=name][;password=secret]}, port 10000 by default. */
public class StreamBaseURI {
	private final String host;
	private final int port;
	private String user;
	private String password;

	public StreamBaseURI(String uri) throws URIException {
		String[] parts = uri.trim().split(";");
		if (!parts[0].startsWith("sb://") || parts[0].length() == 5) {
			throw new URIException("Not an sb://host:port URI: " + parts[0]);
		}
		String hostPort = parts[0].substring(5).replaceFirst("/.*", "");
		int colon = hostPort.lastIndexOf(':');
		try {
			this.port = colon < 0 ? 10000 : Integer.parseInt(hostPort.substring(colon + 1));
		} catch (NumberFormatException e) {
			throw new URIException("Bad port in " + parts[0]);
		}
		this.host = colon < 0 ? hostPort : hostPort.substring(0, colon);
		for (int i = 1; i < parts.length; i++) {
			String[] kv = parts[i].split("=", 2);
			if (kv.length == 2 && kv[0].trim().equals("user")) {
				user = kv[1];
			} else if (kv.length == 2 && kv[0].trim().equals("password")) {
				password = kv[1];
			} else {
				throw new URIException("Unknown URI parameter " + kv[0] + " in " + parts[0]);
			}
		}
	}

	public StreamBaseURI(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/** The user parameter, null when absent. */
	public String getUser() {
		return user;
	}

	/** The password parameter, null when absent. */
	public String getPassword() {
		return password;
	}

	/** The URI with its password masked. */
	public String safeString() {
		return text(password == null ? null : "*****");
	}

	/** The full URI, parseable again. */
	@Override
	public String toString() {
		return text(password);
	}

	private String text(String pw) {
		return "sb://" + host + ":" + port + (user == null ? "" : ";user=" + user) + (pw == null ? "" : ";password=" + pw);
	}
}
