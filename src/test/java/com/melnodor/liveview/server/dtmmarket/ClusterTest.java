/*
 * Checks the cluster features of one LiveView server started as DTM node A.cluster. These are its
 * table groups in LVNodeInfo, the providers registry dropping providers of nodes outside the
 * cluster, LiveSet removal notices, store notifications between nodes, and metrics counters. Other
 * nodes are played by managed objects created inside Dtm.run, with ownerNode set to another node's
 * name. The static setup sets the node name, table groups and poll speeds as system properties
 * before the shared fixture starts the server.
 */
package com.melnodor.liveview.server.dtmmarket;

import static com.melnodor.liveview.server.LiveViewFixture.call;
import static com.melnodor.liveview.server.LiveViewFixture.connect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.liveview.server.LiveViewFixture;
import com.melnodor.liveview.server.core.AbstractCatalog;
import com.melnodor.liveview.server.metrics.LVMetrics;
import com.melnodor.liveview.server.persistence.notifications.Notification;
import com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationProvider;
import com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationProviderBuilder;
import com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationService;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.LiveSet;
import com.tibco.ep.dtm.metrics.api.ICounter;
import com.tibco.ep.dtm.metrics.api.Registry;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Table groups and the providers registry, cluster-wide store notifications and metrics: a server on DTM node A.cluster, other nodes played with managed objects. */
class ClusterTest {
	/** A provider kind of this test, so that its stale cleanup runs at its first registration. */
	public static class Probe extends TransientPanicable {
	}

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("com.kabira.platform.node.name", "A.cluster");
		// The test expects exactly g1 and g2, so the empty entry between the two separators yields
		// no group.
		System.setProperty("liveview.server.table.groups", "g1;;g2");
		// Both polls run at 100 ms so that cluster changes show up well within await's 10-second
		// limit.
		System.setProperty("liveview.cluster.fastPollSpeed", "100");
		System.setProperty("liveview.cluster.slowPollSpeed", "100");
		LiveViewFixture.start();
	}

	/**
	 * Re-checks the condition every 20 ms and fails with "timed out" once 10 s have passed without
	 * it holding.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	@Test
	void tableGroupsInNodeInfoAndProvidersRegistryWithStaleCleanup() throws Exception {
		List<Map<String, String>> groups = LiveViewFixture.snapshot(connect(), "SELECT * FROM LVNodeInfo WHERE Category=='TableGroup' and Name=='Local'");
		assertEquals(Set.of("g1", "g2"), groups.stream().map(r -> r.get("Detail")).collect(Collectors.toSet()));
		assertEquals("A.cluster", groups.get(0).get("Information"));

		// node B is in the cluster; node C is gone and left a provider behind
		Probe[] probes = Dtm.run(() -> {
			// An LDMServer owned by B.cluster marks B as present; C.cluster gets none, so the
			// probe it owns is the stale one.
			new LDMServer("lv://127.0.0.1:1", (f, a) -> "").ownerNode = "B.cluster";
			Probe b = new Probe(), c = new Probe();
			b.ownerNode = "B.cluster";
			c.ownerNode = "C.cluster";
			return new Probe[] { b, c };
		});
		DTMarket market = DTMarket.getInstance();
		// The extent is read right after this call with no waiting, so the stale probe is removed
		// within informProvider itself.
		market.informProvider(Probe.class);
		List<Probe> left = Dtm.run(() -> {
			List<Probe> l = new java.util.ArrayList<>();
			// QUERY_CLUSTER with NOLOCK lists every Probe across the cluster without locking it.
			ManagedObject.extent(Probe.class, QueryScope.QUERY_CLUSTER, LockMode.NOLOCK).forEach(l::add);
			return l;
		});
		assertEquals(List.of(probes[0]), left);
		// The registry's set is filled asynchronously, so this waits; the size check then shows c
		// never joined.
		await(() -> market.getProviders(Probe.class).contains(probes[0]));
		assertEquals(1, market.getProviders(Probe.class).size());
	}

	@Test
	void liveSetTellsOfEveryRemovalAndItsViewStaysReadOnly() throws Exception {
		LiveSet<String> set = new LiveSet<>();
		List<String> removed = new CopyOnWriteArrayList<>();
		set.addListener(null, removed::add);
		set.add("a");
		set.add("b");
		Iterator<String> view = set.getReadOnlyView().iterator();
		view.next();
		// The view's iterator rejects remove, and the size stays 2, so the set is untouched.
		assertThrows(UnsupportedOperationException.class, view::remove);
		assertEquals(2, set.size());
		set.clear();
		// Removal notices arrive asynchronously, so clear is followed by a wait until both
		// elements are reported.
		await(() -> removed.size() == 2);
		assertEquals(Set.of("a", "b"), Set.copyOf(removed));
	}

	@Test
	void storeNotificationsReachOtherNodesNeverOurOwn() throws Exception {
		String guid = "77777777-7777-7777-7777-777777777777";
		List<String> atB = new CopyOnWriteArrayList<>(), atUs = new CopyOnWriteArrayList<>();
		PersistentStoreNotificationProvider b = Dtm.run(() -> {
			// B's provider turns every notification it receives into text in atB, so its
			// deliveries can be compared with what reaches our own node.
			PersistentStoreNotificationProvider p = new PersistentStoreNotificationProvider("B.cluster", n -> atB.add(n.toString()));
			p.ownerNode = "B.cluster";
			return p;
		});
		PersistentStoreNotificationProvider ours = PersistentStoreNotificationProviderBuilder.getProvider();
		LiveSet<PersistentStoreNotificationProvider> providers = DTMarket.getInstance().getProviders(PersistentStoreNotificationProvider.class);
		// Both providers must be registered before the import, or the notice could be sent before
		// B is known.
		await(() -> providers.contains(b) && providers.contains(ours));
		// what reaches our own provider goes to this listener of the workspaces
		PersistentStoreNotificationService.getInstance().addNotificationListener("workspaces", n -> atUs.add(n.toString()));

		// The POST imports a workspace on A. By the time it returns, exactly one IMPORT notice
		// naming A.cluster has reached B, and none has reached our own listener.
		LiveViewFixture.http("POST", "/lv/metadata", "{\"workspaces\":[{\"guid\":\"" + guid + "\",\"name\":\"w\"}]}");
		assertEquals(List.of("IMPORT of workspaces '" + guid + "' from node 'A.cluster'"), atB);
		assertEquals(List.of(), atUs);

		// A notification from B passed to our own provider reaches the workspaces listener.
		ours.notify(new Notification("B.cluster", Notification.TYPE.IMPORT, "workspaces", guid));
		assertEquals(List.of("IMPORT of workspaces '" + guid + "' from node 'B.cluster'"), atUs);
	}

	@Test
	void metricsFollowTablesSessionsAndQueries() throws Exception {
		Registry registry = Registry.getInstance();
		String perTable = String.format(LVMetrics.METRIC_NAME_ROW_COUNT, "Orders");
		assertNotNull(registry.get(perTable));
		// The system table LVSessions has no per-table query counter.
		assertNull(registry.get(String.format(LVMetrics.METRIC_NAME_SESSION_QUERIES, "LVSessions")));

		ICounter sessions = registry.get(LVMetrics.METRIC_NAME_TOTAL_SESSIONS);
		long before = sessions.getCount();
		String sid = connect();
		// connect raises the total-sessions counter by one before it returns, so no wait is
		// needed.
		assertEquals(before + 1, sessions.getCount());

		ICounter queries = registry.get(String.format(LVMetrics.METRIC_NAME_SESSION_QUERIES, "Orders"));
		ICounter all = registry.get(LVMetrics.METRIC_NAME_SESSION_QUERIES_ALL_TABLES);
		long q = queries.getCount(), a = all.getCount();
		String qid = call(sid, "<execQuery><query>SELECT * FROM Orders</query><type>CONTINUOUS</type></execQuery>").getExecQuery().getQueryId();
		// Query counters change asynchronously; the Orders counter and the all-tables counter rise
		// together and fall together on cancel.
		await(() -> queries.getCount() == q + 1 && all.getCount() == a + 1);
		call(sid, "<cancelQuery><queryId>" + qid + "</queryId></cancelQuery>");
		await(() -> queries.getCount() == q && all.getCount() == a);
		call(sid, "<disconnect/>");
		// Disconnecting brings the session total back to its starting count.
		assertEquals(before, sessions.getCount());

		// the per-table counters go and come with the table's row in LVTables
		AbstractCatalog catalog = (AbstractCatalog) LiveViewFixture.server.getCatalog();
		// The definition is kept before the delete so that the same table can be upserted back
		// afterwards.
		CatalogedTable orders = catalog.getCatalogedTable("Orders");
		catalog.delete("Orders");
		assertNull(registry.get(perTable));
		catalog.upsert(orders);
		assertNotNull(registry.get(perTable));
	}
}
