/*
 * Starts one shared server through LiveViewFixture, with two user web-app folders, and drives it
 * with XML requests: connect, describeTables, execQuery, fetchQueryResults, publish, cancelQuery
 * and disconnect. The helpers poll fetchQueryResults with 200 ms waits under a five-second bound
 * and turn tuples into field-to-value maps. A reader session, opened once, takes the snapshots
 * that check system tables such as LVSessions, LVSessionQueries and LVSessionPublishers. The last
 * test builds a ClientSession and query handlers directly, to check the throttled Sent counter and
 * when a handler removes itself from its table.
 */
package com.melnodor.liveview.server.core;

import static com.melnodor.liveview.server.LiveViewFixture.call;
import static com.melnodor.liveview.server.LiveViewFixture.connect;
import static org.junit.jupiter.api.Assertions.*;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.internal.protocol.jaxb.Response.FetchQueryResults.Event;
import com.melnodor.liveview.internal.protocol.jaxb.Response.FetchQueryResults.Kind;
import com.melnodor.liveview.internal.protocol.jaxb.ServerState;
import com.melnodor.liveview.internal.protocol.jaxb.TupleType;
import com.melnodor.liveview.server.LiveViewFixture;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.core.session.AbstractSession;
import com.melnodor.liveview.server.core.session.ClientQueryHandler;
import com.melnodor.liveview.server.core.session.ClientSession;
import com.melnodor.liveview.server.core.session.ClientSessionChannel;
import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.sb.client.ClientSettings;
import com.melnodor.sb.client.StreamBaseURI;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start, describe, query, publish, sessions, the root redirect and user web apps through the running server's HTTP endpoints, and the session rules. */
class LiveViewServerTest {
	static LiveViewServer server;
	/**
	 * Session id opened once in start. snapshot and await run all their queries under it, apart
	 * from the session each test opens for itself.
	 */
	static String reader;

	@BeforeAll
	static void start() throws Exception {
		// Both folders hold shared/index.html but only the second holds only/index.html. Their
		// order in the property decides which shared page is served.
		File first = Files.createTempDirectory("apps1").toFile(), second = Files.createTempDirectory("apps2").toFile();
		LiveViewFixture.write(new File(first, "shared/index.html"), "first");
		LiveViewFixture.write(new File(second, "shared/index.html"), "second");
		LiveViewFixture.write(new File(second, "only/index.html"), "only");
		System.setProperty(LiveViewServer.PROP_WEBAPP_DIRS, first + "," + second);
		System.setProperty("liveview.query.table.publish.period", "500");
		server = LiveViewFixture.start();
		reader = connect();
	}

	static String exec(String sid, String query, LiveViewQueryType type) throws Exception {
		// Only '<' is escaped, which is enough for queries such as "id < 10" to fit inside the
		// query element.
		Response r = call(sid, "<execQuery><query>" + query.replace("<", "&lt;") + "</query><type>" + type
				+ "</type><includeInternal>false</includeInternal></execQuery>");
		// The message supplier is only called when the assertion fails, so getError() is not null
		// there.
		assertNull(r.getError(), () -> r.getError().getMessage());
		return r.getExecQuery().getQueryId();
	}

	/** Fetches until an event of the kind arrives for the query; returns that query's events. */
	static List<Event> until(String sid, String qid, Kind kind) throws Exception {
		List<Event> out = new ArrayList<>();
		long end = System.currentTimeMillis() + 5000;
		// Each fetch waits up to 200 ms. Events of the session's other queries are consumed here
		// and not kept, so a later call for another query of the same session will not see them.
		while (out.stream().noneMatch(e -> e.getKind() == kind) && System.currentTimeMillis() < end) {
			call(sid, "<fetchQueryResults><timeoutMillis>200</timeoutMillis></fetchQueryResults>").getFetchQueryResults()
					.getEvents().stream().filter(e -> e.getQueryId().equals(qid)).forEach(out::add);
		}
		// On timeout the failure lists the kinds that did arrive for the query.
		assertTrue(out.stream().anyMatch(e -> e.getKind() == kind), "no " + kind + " in " + kinds(out));
		return out;
	}

	static List<Kind> kinds(List<Event> events) {
		return events.stream().map(Event::getKind).collect(Collectors.toList());
	}

	static Map<String, String> row(TupleType t) {
		// Values stay the strings sent on the wire, so qty 10 reads as "10". Insertion order is
		// kept, but comparing with Map.of ignores it.
		Map<String, String> m = new LinkedHashMap<>();
		t.getField().forEach(f -> m.put(f.getName(), f.getValue()));
		return m;
	}

	static List<Map<String, String>> rows(List<Event> events, Kind kind) {
		return events.stream().filter(e -> e.getKind() == kind).map(e -> row(e.getTuple())).collect(Collectors.toList());
	}

	/** The snapshot rows of a query, read by the reader session. */
	static List<Map<String, String>> snapshot(String query) throws Exception {
		String q = exec(reader, query, LiveViewQueryType.SNAPSHOT);
		List<Map<String, String>> r = rows(until(reader, q, Kind.SNAPSHOT_END), Kind.TUPLE_ADDED);
		// Cancelling stops the reader session from piling up one query per snapshot.
		call(reader, "<cancelQuery><queryId>" + q + "</queryId></cancelQuery>");
		return r;
	}

	/** Snapshots the query until the rows satisfy the condition (bounded). */
	static List<Map<String, String>> await(String query, Predicate<List<Map<String, String>>> ok) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		List<Map<String, String>> r;
		// When the bound runs out, the last snapshot is returned even if it fails the condition,
		// so callers must still assert on it.
		while (!ok.test(r = snapshot(query)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return r;
	}

	static void publish(String sid, String pub, long id, String sym, int qty) throws Exception {
		Response r = call(sid, "<publish><table>Orders</table><publisherName>" + pub + "</publisherName><tuple><field name=\"id\" value=\""
				+ id + "\"/><field name=\"sym\" value=\"" + sym + "\"/><field name=\"qty\" value=\"" + qty + "\"/></tuple></publish>");
		assertNull(r.getError(), () -> r.getError().getMessage());
	}

	static HttpURLConnection get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + LiveViewFixture.port + path).openConnection();
		// Redirects are not followed, so the root's 302 and its Location header stay visible.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	@Test
	void startServesHttp() throws Exception {
		assertEquals(ServerState.STARTED, server.getState());
		Response r = call(null, "<connect><username>u</username><password>pw</password></connect>");
		assertEquals("sb://127.0.0.1:" + LiveViewFixture.engine.getPort(), r.getConnect().getConnectionInfo().getServerURI());
		assertEquals(LiveViewServer.VERSION, r.getConnect().getConnectionInfo().getVersion());
		assertNotNull(call(r.getConnect().getSessionId(), "<heartbeat/>").getHeartbeat());
		// An unknown session id gets an INVALID_SESSION error.
		assertEquals("INVALID_SESSION", call("nope", "<heartbeat/>").getError().getType());
	}

	@Test
	void describeTables() throws Exception {
		// With the FULL_SCHEMA capability the schema comes only as XML. A plain session, below,
		// gets the structured schema and no XML.
		Response.DescribeTables.Table full = describe(connect(LiveViewClientCapability.FULL_SCHEMA.name()), "Orders");
		assertTrue(full.getSchemaXml().contains("sym"), full.getSchemaXml());
		assertNull(full.getSchema());
		Response.DescribeTables.Table plain = describe(connect(), "Orders");
		assertNull(plain.getSchemaXml());
		assertTrue(plain.getSchema().getField().stream().map(f -> f.getName()).collect(Collectors.toList())
				.containsAll(List.of("id", "sym", "qty")));
		assertEquals("id", plain.getKeyFieldsCsv());
		assertFalse(plain.isSystemTable());
		assertTrue(describe(reader, "LVSessions").isSystemTable());
	}

	static Response.DescribeTables.Table describe(String sid, String id) throws Exception {
		return call(sid, "<describeTables/>").getDescribeTables().getTables().stream().filter(t -> t.getId().equals(id))
				.findFirst().orElseThrow();
	}

	@Test
	void querySystemTable() throws Exception {
		String s = connect();
		assertTrue(snapshot("SELECT * FROM LVTables").stream().anyMatch(r -> "Orders".equals(r.get("Name"))));
		// strlen of "Orders" is 6, plus 1 gives the "7" expected.
		List<Map<String, String>> one = snapshot("SELECT Name, strlen(Name) + 1 AS n FROM LVTables WHERE Name = 'Orders'");
		assertEquals(List.of(Map.of("Name", "Orders", "n", "7")), one);
		// LVTables has more than one row, so a LIMIT 1 snapshot ends in an EXCEPTION event of type
		// SNAPSHOT_OVER_LIMIT.
		String q = exec(s, "SELECT * FROM LVTables LIMIT 1", LiveViewQueryType.SNAPSHOT);
		Event over = until(s, q, Kind.EXCEPTION).stream().filter(e -> e.getKind() == Kind.EXCEPTION).findFirst().get();
		assertEquals("SNAPSHOT_OVER_LIMIT", over.getErrorType());
		// the limit counts the rows that match, not all sessions
		String live = exec(s, "SELECT Username FROM LVSessions WHERE Username = 'live' LIMIT 1", LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
		assertTrue(rows(until(s, live, Kind.SNAPSHOT_END), Kind.TUPLE_ADDED).isEmpty());
		// Connecting a session named live adds a matching row, which reaches the continuous part
		// of the query as TUPLE_ADDED.
		call(null, "<connect><username>live</username><password>pw</password></connect>");
		assertEquals(List.of(Map.of("Username", "live")), rows(until(s, live, Kind.TUPLE_ADDED), Kind.TUPLE_ADDED));
	}

	@Test
	void publishAndQueryOnEngine() throws Exception {
		String s = connect();
		publish(s, "p1", 1, "A", 10);
		String q = exec(s, "SELECT * FROM Orders WHERE id < 10 and qty < 100", LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
		assertEquals(List.of(Map.of("id", "1", "sym", "A", "qty", "10")), rows(until(s, q, Kind.SNAPSHOT_END), Kind.TUPLE_ADDED));
		publish(s, "p1", 2, "B", 20);
		assertEquals("B", rows(until(s, q, Kind.TUPLE_ADDED), Kind.TUPLE_ADDED).get(0).get("sym"));
		publish(s, "p1", 1, "A", 11);
		assertEquals("11", rows(until(s, q, Kind.TUPLE_UPDATED), Kind.TUPLE_UPDATED).get(0).get("qty"));
		// A qty of 200 no longer meets "qty < 100", so row 2 leaves the query as a removal even
		// though it is still in the table.
		publish(s, "p1", 2, "B", 200);
		assertEquals("2", rows(until(s, q, Kind.TUPLE_REMOVED), Kind.TUPLE_REMOVED).get(0).get("id"));
		// Four publishes so far give sequence number 4. await polls because the publisher row may
		// lag behind the publishes.
		List<Map<String, String>> pubs = await("SELECT * FROM LVSessionPublishers WHERE SID = '" + s + "'",
				r -> r.size() == 1 && "4".equals(r.get(0).get("LastPublishedSN")));
		assertEquals(1, pubs.size());
		assertEquals("p1", pubs.get(0).get("PublisherName"));
		assertEquals("Orders", pubs.get(0).get("TableName"));
		assertEquals("4", pubs.get(0).get("TotalPublished"));
		// A separate engine connection pool reads the same last sequence number for publisher p1
		// on Orders.
		StreamBaseConnectionPool other = new StreamBaseConnectionPool(2, 10, 10,
				new StreamBaseURI("sb://127.0.0.1:" + LiveViewFixture.engine.getPort()), new ClientSettings());
		assertEquals(4L, other.getLatestStatus("p1", "Orders").getLastPublishedSN());
		other.shutdown();

		// The wait puts the fifth publish more than two seconds after the first, so the rate
		// covers two or three whole seconds.
		Thread.sleep(2100);
		publish(s, "p1", 2, "B", 200);
		// 5 publishes over 2 (or 3) whole seconds: the rate keeps its fraction
		String rate = await("SELECT * FROM LVSessionPublishers WHERE SID = '" + s + "'", r -> "5".equals(r.get(0).get("TotalPublished")))
				.get(0).get("PublishRate");
		// A value equal to its Math.rint would be whole. 5 over 2 seconds gives 2.5, and over 3
		// seconds about 1.67.
		assertNotEquals(Math.rint(Double.parseDouble(rate)), Double.parseDouble(rate), rate);
	}

	@Test
	void sessionsAndCleanupOnDisconnect() throws Exception {
		String s = connect();
		List<Map<String, String>> sess = snapshot("SELECT * FROM LVSessions WHERE SID = '" + s + "'");
		assertEquals(1, sess.size());
		// Username and ClientInfo come from the fixture's connect.
		assertEquals("tester", sess.get(0).get("Username"));
		assertEquals("test", sess.get(0).get("ClientInfo"));
		assertEquals("HTTP", sess.get(0).get("SessionType"));
		String q1 = exec(s, "SELECT * FROM LVTables", LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
		String q2 = exec(s, "SELECT * FROM LVNodeInfo", LiveViewQueryType.CONTINUOUS);
		// The publish registers a publisher row for this session, checked below before and after
		// disconnect.
		publish(s, "gone", 50, "X", 1);
		String ofS = " WHERE SID = '" + s + "'";
		List<Map<String, String>> qs = snapshot("SELECT QID, TableName FROM LVSessionQueries" + ofS);
		assertEquals(2, qs.size());
		assertTrue(qs.contains(Map.of("QID", q1, "TableName", "LVTables")), qs.toString());
		assertEquals("2", snapshot("SELECT QueryCount FROM LVSessions" + ofS).get(0).get("QueryCount"));
		assertNull(call(s, "<cancelQuery><queryId>" + q1 + "</queryId></cancelQuery>").getError());
		assertEquals(List.of(Map.of("QID", q2)), snapshot("SELECT QID FROM LVSessionQueries" + ofS));
		// A second cancel of the same query id is rejected with INVALID_QUERY_ID.
		assertEquals("INVALID_QUERY_ID", call(s, "<cancelQuery><queryId>" + q1 + "</queryId></cancelQuery>").getError().getType());
		assertEquals(1, snapshot("SELECT * FROM LVSessionPublishers" + ofS).size());
		// Disconnect removes the session's rows from all three session tables and invalidates the
		// id.
		assertNull(call(s, "<disconnect/>").getError());
		assertEquals(List.of(), snapshot("SELECT * FROM LVSessions" + ofS));
		assertEquals(List.of(), snapshot("SELECT * FROM LVSessionQueries" + ofS));
		assertEquals(List.of(), snapshot("SELECT * FROM LVSessionPublishers" + ofS));
		assertEquals("INVALID_SESSION", call(s, "<heartbeat/>").getError().getType());
	}

	@Test
	void rootRedirectsToDefaultUrl() throws Exception {
		HttpURLConnection c = get("/");
		assertEquals(302, c.getResponseCode());
		assertEquals("/lv/welcome/index.html", c.getHeaderField("Location"));
		// Only the exact root path redirects, so another unknown path gets 404.
		assertEquals(404, get("/not-root").getResponseCode());
	}

	@Test
	void userWebAppsEarlierFolderWins() throws Exception {
		// The first folder in the property wins for a path both folders have, while a path only
		// the second has is still served.
		assertEquals("first", new String(get("/shared/index.html").getInputStream().readAllBytes()));
		assertEquals("only", new String(get("/only/index.html").getInputStream().readAllBytes()));
	}

	/** Throttled LVSessionQueries updates and the snapshot-only detach of AbstractQueryHandler. */
	@Test
	void queryHandlerRules() throws Exception {
		AbstractCatalog catalog = (AbstractCatalog) server.getCatalog();
		// The session is built directly on the server's catalog, without HTTP, under the SID
		// "rules".
		ClientSession s = new ClientSession("rules", new AbstractSession.SessionInfo("u", "c"), "127.0.0.1",
				EnumSet.noneOf(LiveViewClientCapability.class), 0, catalog);
		ClientQueryHandler h = s.execQuery("SELECT * FROM LVTables", LiveViewQueryType.SNAPSHOT, false);
		int n = s.fetch(1000, 1000).size();
		assertTrue(n > 2);
		// getSent counts every event the fetch returned.
		assertEquals(n, h.getSent());
		String row = "SELECT Sent FROM LVSessionQueries WHERE SID = 'rules'";
		// The LVSessionQueries row still reads 0, because the handler publishes Sent at most once
		// per PUBLISH_INTERVAL_MS.
		assertEquals(List.of(Map.of("Sent", "0")), snapshot(row), "published within the interval");
		Thread.sleep(AbstractQueryHandler.PUBLISH_INTERVAL_MS + 50);
		// Once the interval has passed, eventsWritten publishes the current count.
		h.eventsWritten();
		assertEquals(List.of(Map.of("Sent", String.valueOf(n))), snapshot(row));

		List<Object> removed = new ArrayList<>();
		// A proxy Table records each listener passed to removeListener and returns null for every
		// call.
		Table table = (Table) Proxy.newProxyInstance(Table.class.getClassLoader(), new Class<?>[] { Table.class },
				(p, m, a) -> {
					if (m.getName().equals("removeListener")) {
						removed.add(a[0]);
					}
					return null;
				});
		AbstractQueryHandler snap = handler(s, table, true), live = handler(s, table, false);
		snap.registerSnapshotEnd(null, false);
		live.registerSnapshotEnd(null, false);
		// At snapshot end only the snapshot-only handler removes itself. The continuous one stays
		// on the table until delete end.
		assertEquals(List.of(snap), removed);
		live.registerDeleteEnd(null, false);
		assertEquals(List.of(snap, live), removed);
	}

	static AbstractQueryHandler handler(ClientSession s, Table table, boolean snapshotOnly) throws Exception {
		// Ids 90 and 91 keep the two handlers distinct. sendEvent does nothing, so only the
		// listener removals are observed.
		return new AbstractQueryHandler((short) (snapshotOnly ? 90 : 91), s.describeQuery("SELECT * FROM LVTables"),
				snapshotOnly, table, s, new ClientSessionChannel()) {
			@Override
			public void sendEvent(QueryEvent event) {
			}
		};
	}
}
