/*
 * Builds the server's HTTP endpoint from the config URI and opens the session in the constructor.
 * Each request is then sent as a fresh XML POST and the XML answer is read back. Any transport,
 * parsing or URI failure becomes CONNECTION_FAILED with the URI's credentials masked, while errors
 * carried in answers are left to the superclass.
 */
package com.melnodor.liveview.client.internal.ws;

import com.melnodor.liveview.client.ConnectionConfig;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.internal.protocol.jaxb.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * A connection posting the protocol's XML over HTTP: lv://host:port is served at
 * http://host:port/lv/client, lvs://host:port at https. Credentials the config lacks come from
 * the URI's user info (user[:password]).
 */
public class LiveViewWebServiceConnection extends AbstractLiveViewWebServiceConnection {
	/**
	 * One JAXBContext serves all connections. Marshallers and unmarshallers are made per exchange,
	 * since those are not thread-safe while the context is.
	 */
	private static final JAXBContext JAXB = context();
	private static final int CONNECT_MILLIS = 5000;
	private static final int READ_MILLIS = 30000;
	private final URL url;

	public LiveViewWebServiceConnection(ConnectionConfig config) throws LiveViewException {
		super(config);
		String user = config.getUsername();
		String password = config.getPassword();
		try {
			URI u = new URI(config.getUri());
			String scheme = "lv".equals(u.getScheme()) ? "http" : "lvs".equals(u.getScheme()) ? "https" : null;
			if (scheme == null || u.getHost() == null) {
				throw new URISyntaxException(config.getUri(), "not an lv:// or lvs:// server URI");
			}
			url = new URL(scheme, u.getHost(), u.getPort() < 0 ? 10080 : u.getPort(), "/lv/client");
			if (user == null && u.getUserInfo() != null) {
				String[] info = u.getUserInfo().split(":", 2);
				user = info[0];
				password = info.length > 1 ? info[1] : password;
			}
		} catch (URISyntaxException | IOException | RuntimeException e) {
			throw failed(e);
		}
		// Outside the try, so an error answered by the server at connect keeps its own type.
		connect(user, password);
	}

	private static JAXBContext context() {
		try {
			return JAXBContext.newInstance(Request.class, Response.class);
		} catch (JAXBException e) {
			throw new IllegalStateException(e);
		}
	}

	private LiveViewException failed(Exception e) {
		return LiveViewExceptionType.CONNECTION_FAILED.error(e, Util.declassifyURI(config.getUri()), e.toString());
	}

	@Override
	protected Response exchange(Request request) throws LiveViewException {
		try {
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(CONNECT_MILLIS);
			c.setReadTimeout(READ_MILLIS);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				JAXB.createMarshaller().marshal(request, out);
			}
			// Error statuses are read from the error stream, so an XML error answer still reaches
			// call(). A status with no body becomes an IOException.
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				if (in == null) {
					throw new IOException("HTTP " + c.getResponseCode());
				}
				return (Response) JAXB.createUnmarshaller().unmarshal(in);
			}
		} catch (IOException | JAXBException | RuntimeException e) {
			throw failed(e);
		}
	}
}
