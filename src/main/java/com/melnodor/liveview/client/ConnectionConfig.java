package com.melnodor.liveview.client;

import java.util.function.Consumer;

/** Where and as whom a LiveViewConnection connects, and who hears that it failed. */
public class ConnectionConfig {
	private String uri;
	private String username;
	private String password;
	private Consumer<LiveViewException> listener;

	public String getUri() {
		return uri;
	}

	/** The server's lv://host:port (or lvs://) URI. */
	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Consumer<LiveViewException> getListener() {
		return listener;
	}

	/** Told of the error when the connection fails after it was made. */
	public void setListener(Consumer<LiveViewException> listener) {
		this.listener = listener;
	}
}
