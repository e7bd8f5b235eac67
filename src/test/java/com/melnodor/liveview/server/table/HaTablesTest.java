package com.melnodor.liveview.server.table;

import static com.melnodor.liveview.server.LiveViewFixture.call;
import static com.melnodor.liveview.server.LiveViewFixture.connect;
import static com.melnodor.liveview.server.LiveViewFixture.snapshot;
import static com.melnodor.liveview.server.LiveViewFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.ConnectionConfig;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.SnapshotResult;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.server.LiveViewFixture;
import com.melnodor.liveview.server.core.AbstractCatalog;
import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.dtmmarket.MarketHATable;
import com.melnodor.liveview.server.table.ha.QueryIssueStrategy;
import com.melnodor.liveview.server.table.ha.RemoteTable;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.tibco.ep.dtm.discovery.Publish;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * HA tables of other servers, a discovered peer's table groups, the schema vote and failover: the shared server (DTM node A.cluster) hosts,
 * through RemoteLiveViewListener, Orders of a second server (B.cluster, child JVM, preferred) and of itself.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HaTablesTest {
	static Process child;
	static String childUri, selfUri;
	static AbstractCatalog catalog;
	static long nextId = 1;

	/** The provider's custom strategy: the preferred-server one, counting its choices. */
	public static class Custom extends QueryIssueStrategy.PreferredServer {
		static final AtomicInteger CHOICES = new AtomicInteger();

		@Override
		public RemoteTable issueQuery(String table, String sessionID, List<RemoteTable> serverList) {
			CHOICES.incrementAndGet();
			return super.issueQuery(table, sessionID, serverList);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("com.kabira.platform.node.name", "A.cluster");
		System.setProperty("liveview.client.tablelist.poll.millis", "100");
		System.setProperty("liveview.server.servicereconnect.interval", "100");
		for (String r : new String[] { "1", "4", "else" }) {
			System.setProperty("liveview.ha.retrys." + r, "100");
		}
		int childPort = LiveViewFixture.freePort();
		LiveViewFixture.port = LiveViewFixture.freePort();
		childUri = "lv://127.0.0.1:" + childPort;
		selfUri = "lv://127.0.0.1:" + LiveViewFixture.port;
		LiveViewFixture.project = Files.createTempDirectory("lvha").toFile();
		String[] params = { "uri", childUri, "uri", selfUri, "strategy", "custom", "custom-strategy", Custom.class.getName(),
				"preferred", childUri, "table-map", "(Orders|Votes)?=>Ha$1" }; // also matches an empty tail: replaced once
		StringBuilder xml = new StringBuilder("<liveview-configuration><external-server-connection id=\"ha\" type=\"liveview\"><parameters>");
		for (int i = 0; i < params.length; i += 2) {
			xml.append("<parameter key=\"").append(params[i]).append("\">").append(params[i + 1]).append("</parameter>");
		}
		write(new File(LiveViewFixture.project, "ha.lvconf"), xml + "</parameters></external-server-connection></liveview-configuration>");
		write(new File(LiveViewFixture.project, "red.lvconf"), "<liveview-configuration><external-server-connection id=\"red\" type=\"liveview\">"
				+ "<parameters><parameter key=\"table-group\">red</parameter><parameter key=\"table-map\">(Orders|Votes)=&gt;Red$1</parameter>"
				+ "</parameters></external-server-connection></liveview-configuration>");
		catalog = (AbstractCatalog) LiveViewFixture.start().getCatalog();
		File other = Files.createTempDirectory("lvchild").toFile();
		Files.copy(new File(LiveViewFixture.project, "Orders.lvconf").toPath(), new File(other, "Orders.lvconf").toPath());
		write(new File(other, "Votes.lvconf"), "<liveview-configuration><data-table id=\"Votes\"><fields><field name=\"id\" type=\"long\"/>"
				+ "<field name=\"b\" type=\"string\"/></fields><primary-key>id</primary-key></data-table></liveview-configuration>");
		child = LiveViewFixture.startChild(other, childPort, "com.kabira.platform.node.name=B.cluster", "liveview.server.table.groups=red;;blue");
		await(() -> table("HaOrders").getNumServers() == 2 && table("HaVotes").getNumServers() == 1);
	}

	@AfterAll
	static void stop() {
		if (child != null) {
			child.destroyForcibly();
		}
	}

	static CatalogedTable table(String name) throws Exception {
		return catalog.getCatalogedTable(name);
	}

	/** Waits up to 20 s for the condition; one that throws (a table not there yet) is not met. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(20)) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				// not yet
			}
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	/** Publishes an order to the shared server's Orders, in the engine that both servers use; returns its id. */
	static long publish() throws Exception {
		CatalogedTable orders = table("Orders");
		orders.getRuntimeTable().createPublisher("ha").publish(List.of(TableQueryTest.order(orders.getSchema(false), nextId, "s", 100)));
		return nextId++;
	}

	static String exec(String sid, String query) throws Exception {
		return call(sid, "<execQuery><query>" + query + "</query><type>CONTINUOUS</type></execQuery>").getExecQuery().getQueryId();
	}

	/** The ids of rows added to the query, fetched until the id is among them. */
	static List<String> addedUntil(String sid, String qid, long id) throws Exception {
		List<String> ids = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 10000; !ids.contains(String.valueOf(id)) && System.currentTimeMillis() < end;) {
			for (Response.FetchQueryResults.Event e : call(sid, "<fetchQueryResults><timeoutMillis>200</timeoutMillis></fetchQueryResults>")
					.getFetchQueryResults().getEvents()) {
				if (qid.equals(e.getQueryId()) && e.getKind() == Response.FetchQueryResults.Kind.TUPLE_ADDED) {
					e.getTuple().getField().stream().filter(f -> f.getName().equals("id")).forEach(f -> ids.add(f.getValue()));
				}
			}
		}
		return ids;
	}

	static String remoteUri(String sid, String qid) throws Exception {
		return queryRow(sid, qid).get("RemoteURI");
	}

	static Map<String, String> queryRow(String sid, String qid) throws Exception {
		return snapshot(sid, "SELECT QID, RemoteURI, ServerQID FROM LVSessionQueries WHERE SID == '" + sid + "'").stream()
				.filter(r -> r.get("QID").equals(qid)).findFirst().get();
	}

	/** The number of sessions on the child server, the one counting them included. */
	static int childSessions() throws Exception {
		ConnectionConfig config = new ConnectionConfig();
		config.setUri(childUri);
		LiveViewConnection c = LiveViewConnectionFactory.getConnection(config);
		QueryConfig query = new QueryConfig();
		query.setQuery("LVSessions", null);
		SnapshotResult rows = c.executeSnapshotQuery(query);
		int n = 0;
		for (; rows.hasNext(); rows.next()) {
			n++;
		}
		c.close();
		return n;
	}

	/** HaOrders is served by both servers; queries go to the preferred child, through its engine connection. */
	@Test
	void haServerShowsAndServesAnotherServersTables() throws Exception {
		CatalogedTable ha = table("HaOrders");
		assertEquals(EnumSet.of(LiveViewTableCapability.QUERY), ha.getCapabilities());
		assertEquals(List.of("id"), ha.getKeyFields());
		long id = publish();
		String sid = connect();
		List<Map<String, String>> rows = snapshot(sid, "SELECT id, qty FROM HaOrders WHERE id == " + id);
		assertEquals(List.of(Map.of("id", String.valueOf(id), "qty", "100")), rows);
		String qid = exec(sid, "SELECT id FROM HaOrders WHERE id &gt; " + id);
		Map<String, String> row = queryRow(sid, qid);
		assertEquals(childUri, row.get("RemoteURI"));
		assertEquals(sid + ":" + qid + "/0", row.get("ServerQID")); // the first registration on the engine
		assertEquals(2, Custom.CHOICES.get());
		long live = publish();
		assertEquals(List.of(String.valueOf(live)), addedUntil(sid, qid, live));
	}

	/**
	 * A discovered liveview service is asked for its Local table groups; the table-group provider
	 * "red" then hosts the peer's tables and lists it as a Peer; when the service leaves, the groups, tables and row go.
	 */
	@Test
	void discoveredPeerIsAskedForItsLocalTableGroups() throws Exception {
		int sessions = childSessions();
		new Publish().publish("liveview.B.cluster", "liveview", childUri + ",sb://127.0.0.1:" + LiveViewFixture.engine.getPort(), Map.of());
		Iterable<MarketHATable> tables = DTMarket.getInstance().getTables();
		await(() -> StreamSupport.stream(tables.spliterator(), false).map(t -> t.groupName).collect(Collectors.toSet()).equals(Set.of("red", "blue")));
		for (MarketHATable t : tables) {
			assertEquals(childUri, t.serverget().lvUri);
			assertEquals("B.cluster", t.serverget().nodeName);
			assertTrue(DTMarket.getInstance().getTables().contains(new MarketHATable(null, t.groupName, t.serverget())));
		}
		await(() -> table("RedOrders").getNumServers() == 1);
		// the red provider's connection stays; the one that asked for the table groups is closed
		await(() -> childSessions() == sessions + 1);
		long id = publish();
		String sid = connect();
		assertEquals(List.of(Map.of("id", String.valueOf(id))), snapshot(sid, "SELECT id FROM RedOrders WHERE id == " + id));
		String peer = "SELECT Detail, Value, Information FROM LVNodeInfo WHERE Category == 'TableGroup' AND Name == 'Peer'";
		// one row per peer uri (the key has no group), so its Value is the last group added: red or blue
		List<Map<String, String>> rows = new ArrayList<>();
		await(() -> rows.addAll(snapshot(sid, peer)) && rows.size() == 1);
		assertEquals(childUri, rows.get(0).get("Detail"));
		assertEquals("B.cluster", rows.get(0).get("Information"));
		assertTrue(Set.of("red", "blue").contains(rows.get(0).get("Value")));
		// the service leaving takes its table groups away
		new Publish().remove("liveview.B.cluster");
		await(() -> !tables.iterator().hasNext());
		// and the red provider drops the peer (not reconnected: it is no longer in the group)
		await(() -> catalog.getCatalogedTables().stream().noneMatch(t -> t.getId().equals("RedOrders")) && snapshot(sid, peer).isEmpty());
	}

	/** Schema vote: one server against one is a tie (purgatory: no new queries); the dissenter leaving ends it. */
	@Test
	void schemaTieIsPurgatoryUntilAServerLeaves() throws Exception {
		Schema childSchema = table("HaVotes").getSchema(true);
		catalog.upsert(new CatalogedTable("Votes").setKeyFields(List.of("id")).setCapabilities(EnumSet.of(LiveViewTableCapability.QUERY,
				LiveViewTableCapability.CAN_BE_EXTERNALLY_HOSTED)).setSchema(new Schema("Votes",
						new Schema.Field("id", CompleteDataType.forLong()), new Schema.Field("a", CompleteDataType.forInt()))));
		await(() -> table("HaVotes").getRejectedServers() == 2);
		assertEquals(0, table("HaVotes").getNumServers());
		assertEquals(childSchema, table("HaVotes").getSchema(true));
		String sid = connect();
		Response r = call(sid, "<execQuery><query>SELECT * FROM HaVotes</query><type>SNAPSHOT</type></execQuery>");
		assertEquals("TABLE_IN_PURGATORY", r.getError().getType());

		catalog.delete("Votes");
		await(() -> table("HaVotes").getNumServers() == 1 && table("HaVotes").getRejectedServers() == 0);
		assertEquals(childSchema, table("HaVotes").getSchema(true));
		assertEquals(List.of(), snapshot(sid, "SELECT * FROM HaVotes"));
	}

	/** Failover: when the child server goes, its running query moves to the other server and goes on. */
	@Test
	@Order(Integer.MAX_VALUE)
	void runningQueryFailsOverWhenItsServerGoes() throws Exception {
		String sid = connect();
		String qid = exec(sid, "SELECT id FROM HaOrders WHERE id &gt;= " + nextId);
		assertEquals(childUri, remoteUri(sid, qid));
		child.destroy();
		child.waitFor();
		await(() -> table("HaOrders").getNumServers() == 1);
		await(() -> selfUri.equals(remoteUri(sid, qid)));
		publish();
		long live = publish();
		assertEquals(List.of(String.valueOf(live - 1), String.valueOf(live)), addedUntil(sid, qid, live));
	}
}
