/*
 * Checks how the object-backed system table ClusterTable sends add, update and remove events to
 * continuous queries according to their filter, projection and limit. It also provides Rec, the
 * event recorder that EngineQueryTest imports. query parses text against a cataloged table and
 * registers a fresh Rec. Rows are upserted and deleted as ClusterInfo entries, and each Rec's
 * event list is compared with expected text.
 */
package com.melnodor.liveview.server.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.LiveViewFixture;
import com.melnodor.liveview.server.core.AbstractCatalog;
import com.melnodor.liveview.server.event.query.BeginDeleteEvent;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndAggGenerationEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.AbstractTupleEvent;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.table.system.ClusterTable;
import com.melnodor.liveview.server.table.system.ClusterTable.ClusterInfo;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AbstractObjectTable's rules: events per filter group, projection and limits; the recorder of query events. */
public class TableQueryTest {
	static AbstractCatalog catalog;

	@BeforeAll
	static void start() throws Exception {
		catalog = (AbstractCatalog) LiveViewFixture.start().getCatalog();
	}

	/** Records a query's events as text, e.g. "add Name=x,Status=ENABLED", "begin", "UPDATE_OVER_LIMIT". */
	public static final class Rec implements QueryEventListener {
		/**
		 * Shared counter, so each Rec gets a distinct id: rec1, rec2, and so on.
		 */
		private static final AtomicInteger IDS = new AtomicInteger();
		private final String id = "rec" + IDS.incrementAndGet();
		/**
		 * A concurrent list, because events can arrive on other threads while await polls the
		 * size.
		 */
		public final List<String> events = new CopyOnWriteArrayList<>();

		/** The events once there are n, waiting up to 5 s for them to arrive. */
		public List<String> await(int n) throws InterruptedException {
			// After 5 s, returns whatever has arrived, even if fewer than n; the copy does not
			// change as later events arrive.
			for (long end = System.currentTimeMillis() + 5000; events.size() < n && System.currentTimeMillis() < end;) {
				Thread.sleep(10);
			}
			return new ArrayList<>(events);
		}

		private void row(String kind, AbstractTupleEvent e) {
			// The tuple's text follows the kind, as in "add Detail=b,Value=1".
			events.add(kind + " " + e.getTuple());
		}

		public String getId() { return id; }
		public void setServerQid(String qid) { }
		/**
		 * Never closed, so the table keeps delivering to every registered Rec.
		 */
		public boolean isClosed() { return false; }
		public void tupleAdded(TupleAddedEvent e) { row("add", e); }
		public void tupleUpdated(TupleUpdatedEvent e) { row("upd", e); }
		public void tupleRemoved(TupleRemovedEvent e) { row("del", e); }
		public void snapshotBegin(BeginSnapshotEvent e) { events.add("begin"); }
		public void snapshotEnd(EndSnapshotEvent e) { events.add("end"); }
		/**
		 * Only the error type's name is kept, such as SNAPSHOT_OVER_LIMIT.
		 */
		public void exceptionRaised(QueryExceptionEvent e) { events.add(e.getException().getErrorType().name()); }
		public void deleteBegin(BeginDeleteEvent e) { events.add("deleteBegin"); }
		public void deleteEnd(EndDeleteEvent e) { events.add("deleteEnd"); }
		public void aggGenEnd(EndAggGenerationEvent e) { events.add("aggGenEnd"); }
	}

	static Rec query(CatalogedTable ct, Table t, String text, LiveViewQueryType type) throws Exception {
		Rec r = new Rec();
		t.addListener(r, type, t.parseQuery(ct, text, type, false, null));
		return r;
	}

	/**
	 * Builds an Orders row; the schema must have id, sym and qty fields.
	 */
	static Tuple order(Schema s, long id, String sym, int qty) throws Exception {
		Tuple t = s.createTuple();
		t.setField("id", id);
		t.setString("sym", sym);
		t.setInt("qty", qty);
		return t;
	}

	static ClusterInfo info(String detail, String value) {
		// Table and node are fixed, so rows differ only by detail and value. Upserting an existing
		// detail replaces its row, as when b moves from value 1 to 2.
		return new ClusterInfo("T", "n", detail).value(value);
	}

	/** AbstractObjectTable: add, update and remove per filter group, projected changes only, snapshot and update limits. */
	@Test
	void objectTableEventsAndLimits() throws Exception {
		CatalogedTable ct = catalog.getCatalogedTable("LVNodeInfo");
		ClusterTable t = new ClusterTable();
		t.upsert(info("a", "1"));
		LiveViewQueryType c = LiveViewQueryType.CONTINUOUS;
		// a1 and a2 share a filter but project differently; b filters on the other value; all has
		// no filter and a limit of 2.
		Rec a1 = query(ct, t, "SELECT Detail, Value FROM LVNodeInfo WHERE Value = '1'", c);
		Rec a2 = query(ct, t, "SELECT Detail FROM LVNodeInfo WHERE Value = '1'", c);
		Rec b = query(ct, t, "SELECT Detail, Value FROM LVNodeInfo WHERE Value = '2'", c);
		Rec all = query(ct, t, "SELECT Detail FROM LVNodeInfo LIMIT 2", c);
		// Trace for all: a and b fill the limit of 2, so c raises UPDATE_OVER_LIMIT, and the
		// delete of a brings nothing more. The change to a's info alone gives a1 no event, since
		// neither Detail nor Value changed.
		t.upsert(info("b", "1"));
		t.upsert(info("b", "2"));
		t.upsert(info("a", "1").info("not projected"));
		t.upsert(info("c", "2"));
		t.delete(info("a", null));
		assertEquals(List.of("add Detail=b,Value=1", "del Detail=b,Value=2", "del Detail=a,Value=1"), a1.events);
		assertEquals(List.of("add Detail=b", "del Detail=b", "del Detail=a"), a2.events);
		assertEquals(List.of("add Detail=b,Value=2", "add Detail=c,Value=2"), b.events);
		assertEquals(List.of("add Detail=b", "UPDATE_OVER_LIMIT"), all.events);

		t.removeListener(a1);
		// b and c exceed LIMIT 1, giving begin, one add and SNAPSHOT_OVER_LIMIT. Which row comes
		// first is not fixed, so only the first and third events are checked.
		Rec snap = query(ct, t, "SELECT Detail FROM LVNodeInfo LIMIT 1", LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
		assertEquals(3, snap.events.size(), snap.events.toString());
		assertEquals(List.of("begin", "SNAPSHOT_OVER_LIMIT"), List.of(snap.events.get(0), snap.events.get(2)));
		// After its limit error, snap stays silent; a1, already removed, gets nothing; a2 gets add
		// d.
		t.upsert(info("d", "1"));
		assertEquals(3, snap.events.size());
		assertEquals(3, a1.events.size());
		assertEquals(List.of("add Detail=b", "UPDATE_OVER_LIMIT"), all.events);
		assertEquals("add Detail=d", a2.events.get(3));
		// Compared as sorted sets, because the snapshot's row order is not asserted.
		assertEquals(new TreeSet<>(List.of("Detail=b", "Detail=c", "Detail=d")), new TreeSet<>(snapshotRows(ct, t)));
	}

	static List<String> snapshotRows(CatalogedTable ct, Table t) throws Exception {
		List<String> rows = new ArrayList<>();
		// The events are read right after addListener returns, so the snapshot rows are expected
		// to be delivered within that call.
		for (String e : query(ct, t, "SELECT Detail FROM LVNodeInfo", LiveViewQueryType.SNAPSHOT).events) {
			if (e.startsWith("add ")) {
				rows.add(e.substring(4));
			}
		}
		return rows;
	}
}
