/*
 * Checks how the high-availability rules pick a server and rebalance, and how the Reconnector
 * retries. The table helper gives each RemoteTable a load by reserving queries on it. The query
 * helper builds a RunningQuery that reports a given session and table. The strategy tests pass
 * these to issueQuery and serverAdded. The Reconnector tests feed it connect functions that fail,
 * block or succeed, and then watch what it calls and when.
 */
package com.melnodor.liveview.server.table.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.core.AbstractCatalog;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.core.session.AbstractSession;
import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.liveview.server.table.plugin.TableProviderParameters;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The balancing strategies' choices and serverAdded, and the Reconnector's backoff and remove. */
class HaRulesTest {
	/**
	 * Every RemoteTable in these tests shares this one-field schema; only the table name and
	 * server differ.
	 */
	static final Schema SCHEMA = new Schema("T", new Schema.Field("id", CompleteDataType.forLong()));
	static AbstractCatalog catalog;
	/** Reservations count as load while held: their table keeps them weakly. */
	final List<Object> held = new ArrayList<>();

	@BeforeAll
	static void setUp() {
		// Set once before any test builds a Reconnector; the backoff test expects waits of 20, 200
		// and 600 ms from these keys.
		System.setProperty("liveview.ha.retrys.1", "20");
		System.setProperty("liveview.ha.retrys.4", "200");
		System.setProperty("liveview.ha.retrys.else", "600");
		// Sessions need a catalog, so an empty anonymous subclass with null arguments is enough.
		catalog = new AbstractCatalog(null, null) {
		};
	}

	/**
	 * The load is the number of reservations taken, so table("a", 2) gives server a a load of 2
	 * for the strategies to compare.
	 */
	RemoteTable table(String server, int load) {
		RemoteTable t = new RemoteTable("T", server, null, SCHEMA);
		for (int i = 0; i < load; i++) {
			held.add(t.reserveQuery());
		}
		return t;
	}

	/** A query of the session, running on the table. */
	static RunningQuery query(String session, RemoteTable on) {
		AbstractSession s = new AbstractSession(session, null, null, null, 0, catalog) {
			public SessionType getType() {
				return SessionType.HTTP;
			}
		};
		// Events go nowhere: the strategies only look at the session and the table each query
		// reports.
		AbstractQueryHandler h = new AbstractQueryHandler((short) 0, null, false, null, s, null) {
			public void sendEvent(QueryEvent event) {
			}

			public EnumSet<LiveViewClientCapability> getClientCapabilities() {
				return null;
			}
		};
		return new RunningQuery(null, h, null, null) {
			public RemoteTable getCurrentTable() {
				return on;
			}
		};
	}

	/**
	 * The arguments alternate key and value, and a repeated key collects every value: "preferred",
	 * "c", "preferred", "d" gives preferred = [c, d]. An odd count throws on the missing value.
	 */
	static <S extends QueryIssueStrategy> S init(S strategy, String... keyValues) {
		Map<String, List<String>> m = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.computeIfAbsent(keyValues[i], k -> new ArrayList<>()).add(keyValues[i + 1]);
		}
		strategy.init(new TableProviderParameters(m));
		return strategy;
	}

	@Test
	void balancedPicksLeastLoadedOrTheSessionsServerAndMovesAShareToANewServer() {
		RemoteTable a = table("a", 2), b = table("b", 1), c = table("c", 1);
		QueryIssueStrategy balanced = init(new QueryIssueStrategy.Balanced());
		// b and c tie at load 1, and the expected choice is b, the earlier of the two in the list.
		assertSame(b, balanced.issueQuery("T", "s", List.of(a, b, c)));
		// Session s now has a live query on a, so the sticky strategy keeps s on a despite a's
		// higher load.
		a.getLiveQueries().add(query("s", a));
		QueryIssueStrategy sticky = init(new QueryIssueStrategy.BalancedStickySessions());
		assertSame(a, sticky.issueQuery("T", "s", List.of(a, b, c)));
		// Session t has no query anywhere, so it falls back to the least loaded server.
		assertSame(b, sticky.issueQuery("T", "t", List.of(a, b, c)));

		// 6 and 4 queries on two servers: the new third server takes floor(5 * 2/3) = 3 of them
		RemoteTable six = table("six", 6), four = table("four", 4);
		List<RunningQuery> queries = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			queries.add(query("s" + i, i < 6 ? six : four));
		}
		// Without force-balanced, a new server takes none of the running queries.
		assertEquals(List.of(), balanced.serverAdded("new", "T", new ArrayList<>(queries)));
		List<RunningQuery> moved = init(new QueryIssueStrategy.Balanced(), "force-balanced", "TRUE").serverAdded("new", "T", new ArrayList<>(queries));
		assertEquals(3, moved.size());
		// Three distinct queries are moved, with none repeated.
		assertEquals(3, Set.copyOf(moved).size());
		assertTrue(queries.containsAll(moved));
	}

	@Test
	void preferredServerIsChosenAndDrawsQueriesWhenItComes() {
		RemoteTable a = table("a", 0), b = table("b", 1), c = table("c", 3), d = table("d", 5);
		QueryIssueStrategy preferred = init(new QueryIssueStrategy.PreferredServer(), "preferred", "c", "preferred", "d");
		for (int i = 0; i < 10; i++) {
			// The answer is checked over ten calls; each must be one of the preferred servers, c
			// or d.
			assertTrue(Set.of(c, d).contains(preferred.issueQuery("T", "s", List.of(a, b, c, d))));
		}
		// none preferred: sticky balanced
		b.getLiveQueries().add(query("s", b));
		// Neither preferred server is in the list, so session s sticks to b, where its query runs.
		assertSame(b, preferred.issueQuery("T", "s", List.of(a, b)));
		assertSame(a, preferred.issueQuery("T", "t", List.of(a, b)));

		RunningQuery onA = query("s", a), onB = query("s", b), onD = query("s", d);
		List<RunningQuery> queries = List.of(onA, onB, onD);
		// c is preferred, so the queries on a and b move to it, and onD stays because d is also
		// preferred.
		assertEquals(List.of(onA, onB), preferred.serverAdded("c", "T", queries));
		assertEquals(List.of(), preferred.serverAdded("b", "T", queries));
		QueryIssueStrategy stay = init(new QueryIssueStrategy.PreferredServer(), "preferred", "c", "move-to-preferred", "false");
		assertEquals(List.of(), stay.serverAdded("c", "T", queries));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 5 ms and fails the test after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	static LiveViewException failed(String uri) {
		return new LiveViewException(LiveViewExceptionType.CONNECTION_FAILED, uri);
	}

	@Test
	void reconnectorBacksOffByRetryCount() throws Exception {
		List<Long> at = new CopyOnWriteArrayList<>();
		List<Integer> retries = new CopyOnWriteArrayList<>();
		// Each try records its start time and fails; the listener records the retry number it is
		// given.
		Reconnector r = new Reconnector(uri -> {
			at.add(System.nanoTime());
			throw failed(uri);
		}, (e, n, uri) -> retries.add(n));
		// The start time, so that the first gap measured is the wait before the first try.
		at.add(System.nanoTime());
		r.connectTo("lv://a");
		await(() -> retries.size() >= 6);
		r.stop();
		assertEquals(List.of(0, 1, 2, 3, 4, 5), retries.subList(0, 6));
		// the wait before each try: retrys.1 up to retry 1, retrys.4 up to retry 4, then retrys.else
		long[] wait = { 20, 20, 200, 200, 200, 600 };
		for (int i = 0; i < wait.length; i++) {
			// Nanoseconds to whole milliseconds, truncated, which is why the lower bound allows
			// one ms less.
			long ms = (at.get(i + 1) - at.get(i)) / 1000000;
			// The bounds allow scheduler slack: for a wait of 20 ms a gap of 19 to 199 ms passes.
			assertTrue(ms >= wait[i] - 1 && ms < Math.max(200, 3 * wait[i]), "try " + i + " after " + ms + " ms");
		}
	}

	@Test
	void reconnectorForgetsRemovedUris() throws Exception {
		// inB tells the test that b's first connect has started, and gate holds that connect until
		// the test releases it.
		CountDownLatch inB = new CountDownLatch(1), gate = new CountDownLatch(1);
		List<String> calls = new CopyOnWriteArrayList<>();
		Reconnector r = new Reconnector(uri -> {
			calls.add(uri);
			// Only the first try of b blocks and then fails; once the gate is open, b connects
			// without throwing.
			if (uri.equals("b") && gate.getCount() > 0) {
				inB.countDown();
				try {
					gate.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				throw failed(uri);
			}
			if (!uri.equals("b")) {
				throw failed(uri);
			}
		}, (e, n, uri) -> { });
		r.connectTo("a");
		// At least two tries of a, so a is queued for a retry when it is removed.
		await(() -> Collections.frequency(calls, "a") >= 2);
		r.remove("a"); // queued for its third try: dropped
		int triesOfA = Collections.frequency(calls, "a");
		r.connectTo("b");
		inB.await();
		r.remove("b"); // while b connects: its failure is not requeued
		// b is already removed, so removing it again throws.
		assertThrows(IllegalStateException.class, () -> r.remove("b"));
		gate.countDown();
		// Long enough for any requeued retry of a or b to have run.
		Thread.sleep(300);
		assertEquals(List.of(triesOfA, 1), List.of(Collections.frequency(calls, "a"), Collections.frequency(calls, "b")));
		r.connectTo("b"); // a removed uri may be connected again; a success is not retried
		await(() -> Collections.frequency(calls, "b") == 2);
		// Waits to show that a successful connect is not tried again.
		Thread.sleep(100);
		assertEquals(List.of(triesOfA, 2), List.of(Collections.frequency(calls, "a"), Collections.frequency(calls, "b")));
		r.stop();
	}
}
