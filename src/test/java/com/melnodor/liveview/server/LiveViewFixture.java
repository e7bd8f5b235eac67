package com.melnodor.liveview.server;

import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.sb.engine.Engine;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

/**
 * Starts, once per test JVM, the stand-in engine and a LiveView server on free loopback ports
 * (the server's settings are the system properties that the start reads), and speaks the
 * protocol to it.
 */
public final class LiveViewFixture {
	public static Engine engine;
	public static LiveViewServer server;
	public static File project;
	public static int port;
	private static JAXBContext jaxb;

	private LiveViewFixture() {
	}

	/** The project of the shared server: one data table, Orders, keyed by id. */
	public static synchronized LiveViewServer start() throws Exception {
		if (server == null) {
			engine = new Engine(0);
			Thread t = new Thread(engine::run, "test-engine");
			t.setDaemon(true);
			t.start();
			if (project == null) { // a test may set the project folder (and port) first
				project = Files.createTempDirectory("lvproject").toFile();
			}
			write(new File(project, "Orders.lvconf"), "<liveview-configuration><data-table id=\"Orders\">"
					+ "<fields><field name=\"id\" type=\"long\"/><field name=\"sym\" type=\"string\"/>"
					+ "<field name=\"qty\" type=\"int\"/></fields><primary-key>id</primary-key>"
					+ "</data-table></liveview-configuration>");
			port = port == 0 ? freePort() : port;
			System.setProperty("liveview.port", String.valueOf(port));
			System.setProperty("liveview.sb.uri", "sb://127.0.0.1:" + engine.getPort());
			System.setProperty("liveview.default.url", "/lv/welcome/index.html");
			server = new LiveViewServer(project);
			server.start();
			jaxb = JAXBContext.newInstance(Response.class);
		}
		return server;
	}

	/** Starts a second server of the project in a child JVM on the shared engine, -D settings given; returns once it answers HTTP. */
	public static Process startChild(File project, int childPort, String... settings) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dliveview.port=" + childPort, "-Dliveview.sb.uri=sb://127.0.0.1:" + engine.getPort()));
		for (String s : settings) {
			cmd.add("-D" + s);
		}
		cmd.addAll(List.of(LiveViewServer.class.getName(), project.getPath()));
		File log = File.createTempFile("lvchild", ".log");
		log.deleteOnExit();
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + childPort + "/").openConnection();
				c.setInstanceFollowRedirects(false);
				c.setConnectTimeout(1000);
				c.setReadTimeout(1000);
				c.getResponseCode();
				return p;
			} catch (java.io.IOException e) {
				if (!p.isAlive() || System.currentTimeMillis() > end) {
					p.destroyForcibly();
					throw new AssertionError("The child server did not answer: " + Files.readString(log.toPath()));
				}
			}
		}
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends {@code <request sessionId=..>child</request>} to /lv/client and reads the response. */
	public static Response call(String sessionId, String childXml) throws Exception {
		String body = "<request" + (sessionId == null ? "" : " sessionId=\"" + sessionId + "\"") + ">" + childXml + "</request>";
		String answer = http("POST", "/lv/client", body);
		return (Response) jaxb.createUnmarshaller().unmarshal(new StringReader(answer));
	}

	/** Connects with the given client capabilities and returns the session id. */
	public static String connect(String... capabilities) throws Exception {
		StringBuilder caps = new StringBuilder();
		for (String c : capabilities) {
			caps.append("<capability>").append(c).append("</capability>");
		}
		return call(null, "<connect><username>tester</username><password>pw</password><clientInfo>test</clientInfo>"
				+ caps + "</connect>").getConnect().getSessionId();
	}

	/** Runs a snapshot query (XML-escaped text) and returns its rows, field name to value, at the snapshot's end. */
	public static List<Map<String, String>> snapshot(String sessionId, String query) throws Exception {
		String qid = call(sessionId, "<execQuery><query>" + query + "</query><type>SNAPSHOT</type></execQuery>").getExecQuery().getQueryId();
		List<Map<String, String>> rows = new ArrayList<>();
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Response.FetchQueryResults.Event e : call(sessionId, "<fetchQueryResults><timeoutMillis>200</timeoutMillis></fetchQueryResults>")
					.getFetchQueryResults().getEvents()) {
				if (!qid.equals(e.getQueryId())) {
					continue;
				}
				if (e.getKind() == Response.FetchQueryResults.Kind.SNAPSHOT_END) {
					return rows;
				}
				if (e.getTuple() != null) {
					Map<String, String> row = new LinkedHashMap<>();
					e.getTuple().getField().forEach(f -> row.put(f.getName(), f.getValue()));
					rows.add(row);
				}
			}
		}
		throw new AssertionError("No end of the snapshot of " + query);
	}

	/** An HTTP exchange with the shared server; returns the body (of an error status too). */
	public static String http(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		c.setInstanceFollowRedirects(false);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/xml");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
