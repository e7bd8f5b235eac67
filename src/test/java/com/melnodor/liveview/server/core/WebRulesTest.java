/*
 * Checks two web rules. A handler redirects the root path to a default page, giving an absolute
 * URL built from the connector's host and port. A web-app provider deploys a folder name found in
 * two folders only from the earlier-listed folder. The first test serves the handler from a Jetty
 * server on a free loopback port. The second subclasses the provider so that createApp records
 * names instead of deploying.
 */
package com.melnodor.liveview.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.server.LiveViewFixture;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.deploy.App;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

/** DefaultURLSetting's TCDS-root redirect and LVUserWebAppsProvider's earlier-folder rule. */
class WebRulesTest {

	@Test
	void tcdsRootRedirectCarriesServerAddress() throws Exception {
		// Set before getHandler is called, so the handler is built with the property already in
		// place.
		System.setProperty("liveview.server.tcds.root", "true");
		int port = LiveViewFixture.freePort();
		Server jetty = new Server();
		ServerConnector c = new ServerConnector(jetty);
		c.setHost("127.0.0.1");
		c.setPort(port);
		jetty.addConnector(c);
		jetty.setHandler(DefaultURLSetting.getHandler("/app/index.html"));
		jetty.start();
		try {
			HttpURLConnection root = get(port, "/");
			// The 302 itself is seen rather than its target, because get turns off redirect
			// following.
			assertEquals(302, root.getResponseCode());
			assertEquals("http://127.0.0.1:" + port + "/app/index.html", root.getHeaderField("Location"));
			// A blank default URL is set after the handler was built, and the root redirect is
			// still expected to point at the page passed to getHandler.
			DefaultURLSetting.setDefaultURL(" ");
			assertEquals("http://127.0.0.1:" + port + "/app/index.html", get(port, "/").getHeaderField("Location"));
			// Only the root is redirected: a request for /app gets 404, since the server has no
			// other handler.
			assertEquals(404, get(port, "/app").getResponseCode());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the port bound.
			jetty.stop();
		}
	}

	static HttpURLConnection get(int port, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Without this, HttpURLConnection would follow the 302, and the Location header could not
		// be read.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	/** Whichever folder the scanner reports first, a name in both deploys the earlier folder's copy. */
	@Test
	void earlierFolderWinsInEitherScanOrder() throws Exception {
		File a = Files.createTempDirectory("earlier").toFile().getCanonicalFile();
		File b = Files.createTempDirectory("later").toFile().getCanonicalFile();
		for (File dir : List.of(a, b)) {
			new File(dir, "x").mkdir();
			new File(dir, "y").mkdir();
		}
		// createApp records each filename and returns null, and exists always reports false. scan
		// calls the protected _filenameFilter as the scanner would, with a folder and a name.
		var p = new LVUserWebAppsProvider(0, List.of(a, b)) {
			final List<String> created = new ArrayList<>();

			@Override
			protected App createApp(String filename) {
				created.add(filename);
				return null;
			}

			@Override
			protected boolean exists(String path) {
				return false;
			}

			void scan(File dir, String name) throws Exception {
				assertTrue(_filenameFilter.accept(dir, name));
			}
		};
		// x is seen in folder order (a, then b) and y in reverse (b, then a), covering both scan
		// orders.
		p.scan(a, "x");
		p.scan(b, "x");
		p.scan(b, "y");
		p.scan(a, "y");
		// All four paths are announced; only a's copies are expected to reach createApp.
		for (File dir : List.of(a, b)) {
			p.fileAdded(new File(dir, "x").getPath());
			p.fileAdded(new File(dir, "y").getPath());
		}
		assertEquals(Set.of(new File(a, "x").getPath(), new File(a, "y").getPath()), Set.copyOf(p.created));
		// The set check alone would hide a path created twice; a size of 2 proves each was created
		// once.
		assertEquals(2, p.created.size());
	}
}
