/*
 * Checks how CEPTableQuery handles batches from an engine stream, where each tuple carries a
 * control code and optionally a row, and how StreamBaseConnectionPool caps engine use by listeners
 * and publishers. Batches are built by hand from STREAM and passed to consume, and a Rec records
 * the resulting events as text. The pool test runs a real Engine on a daemon thread.
 */
package com.melnodor.liveview.server.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.core.Util;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelImpl;
import com.melnodor.liveview.server.table.TableQueryTest.Rec;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.ClientSettings;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.engine.Engine;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CEPTableQuery's control codes and limit; StreamBaseConnectionPool's connection reuse and maximum. */
class EngineQueryTest {
	static final Schema ROW = new Schema("T", new Schema.Field("k", CompleteDataType.forLong()),
			new Schema.Field("v", CompleteDataType.forInt()));
	/**
	 * The stream tuple wraps an int control code and a ROW-shaped row, the form that batch builds.
	 */
	static final Schema STREAM = new Schema(null, new Schema.Field("TransferControlField", CompleteDataType.forInt()),
			new Schema.Field("ContainedData", CompleteDataType.forTuple(ROW)));
	static final CatalogedTable T = new CatalogedTable("T").setSchema(ROW).setKeyFields(List.of("k"));

	@BeforeAll
	static void init() {
		// Done once, before parse is first called.
		Util.registerQueryParser();
	}

	static QueryModel parse(String text, LiveViewQueryType type) throws LiveViewException {
		return new QueryModelImpl(T, text, type, false, null);
	}

	/** Pairs of control code and row key (null: no contained row); each row has v = k. */
	static DequeueResult batch(Integer... codeAndKey) throws Exception {
		List<Tuple> tuples = new ArrayList<>();
		for (int i = 0; i < codeAndKey.length; i += 2) {
			Tuple t = STREAM.createTuple();
			t.setInt(0, codeAndKey[i]);
			// With a null key, the contained-row field is left unset.
			if (codeAndKey[i + 1] != null) {
				Tuple row = ROW.createTuple();
				row.setLong(0, codeAndKey[i + 1]);
				row.setInt(1, codeAndKey[i + 1]);
				t.setTuple(1, row);
			}
			tuples.add(t);
		}
		return new DequeueResult(STREAM, tuples);
	}

	static String add(int k) {
		return "add k=" + k + ",v=" + k;
	}

	@Test
	void cepTableQueryCodesAndLimit() throws Exception {
		LiveViewQueryType sc = LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS;
		Rec r = new Rec();
		CEPTableQuery q = new CEPTableQuery("T", "T", r, sc, parse("SELECT * FROM T LIMIT 2", sc));
		// Codes 1 and 2 frame the snapshot as begin and end. The three code-3 rows exceed LIMIT 2:
		// rows 1 and 2 are added, then SNAPSHOT_OVER_LIMIT is reported, and row 3 is still added.
		q.consume(batch(1, null, 3, 1, 3, 2, 3, 3, 2, null));
		assertEquals(List.of("begin", add(1), add(2), "SNAPSHOT_OVER_LIMIT", add(3), "end"), r.events);
		r.events.clear();
		// After the snapshot, code 4 adds row 4, and code 5 with the same key reports it as
		// updated.
		q.consume(batch(4, 4, 5, 4));
		assertEquals(List.of(add(4), "upd k=4,v=4"), r.events);
		r.events.clear();
		// 6 without data = table reset: an empty snapshot, the limit counts again; a delete frees a slot
		q.consume(batch(6, null, 4, 5, 4, 6, 6, 5, 4, 7, 4, 8));
		assertEquals(List.of("begin", "end", add(5), add(6), "del k=5,v=5", add(7), "UPDATE_OVER_LIMIT", add(8)), r.events);
		r.events.clear();
		// an unknown code ends the batch with an error for the listener
		q.consume(batch(7, null, 4, 9));
		// The row with key 9, after code 7, produces no event.
		assertEquals(List.of("UNEXPECTED"), r.events);

		LiveViewQueryType c = LiveViewQueryType.CONTINUOUS;
		Rec live = new Rec();
		CEPTableQuery cq = new CEPTableQuery("T", "T", live, c, parse("SELECT * FROM T", c));
		// For a CONTINUOUS query, the first snapshot's row 1 is dropped and the reset gives no
		// event. The snapshot after the reset is reported with begin, add 3 and end.
		cq.consume(batch(1, null, 3, 1, 2, null, 4, 2, 6, null, 1, null, 3, 3, 2, null));
		assertEquals(List.of(add(2), "begin", add(3), "end"), live.events);
	}

	@Test
	void poolReusesConnectionsUpToItsMaximum() throws Exception {
		Engine engine = new Engine(0);
		// A daemon thread, so the engine cannot keep the JVM alive if close is never reached.
		Thread th = new Thread(engine::run, "engine");
		th.setDaemon(true);
		th.start();
		StreamBaseConnectionPool pool = new StreamBaseConnectionPool(1, 2, 5,
				new StreamBaseURI("sb://127.0.0.1:" + engine.getPort()), new ClientSettings());
		StreamBaseTable t = new StreamBaseTable("T", pool);
		LiveViewQueryType sc = LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS;
		Rec[] r = {new Rec(), new Rec(), new Rec()};
		t.addListener(r[0], sc, parse("SELECT * FROM T", sc));
		t.addListener(r[1], sc, parse("SELECT k FROM T WHERE v > 1", sc));
		assertEquals(List.of("begin", "end"), r[0].await(2));
		assertEquals(List.of("begin", "end"), r[1].await(2));
		// A third listener is refused; its error type is MAX_SB_CONNECTIONS_EXCEEDED.
		LiveViewException e = assertThrows(LiveViewException.class, () -> t.addListener(r[2], sc, parse("SELECT * FROM T", sc)));
		assertEquals("MAX_SB_CONNECTIONS_EXCEEDED", e.getErrorType().name());
		// publishers count too; createPublisher wraps the error as an engine error
		e = assertThrows(LiveViewException.class, () -> t.createPublisher("p"));
		assertEquals("UNDERLYING_SB_EXCEPTION", e.getErrorType().name());
		assertTrue(e.getMessage().contains("maximum of 1"), e.getMessage());
		// Removing r[0] frees room, and r[2] then gets its own snapshot.
		t.removeListener(r[0]);
		t.addListener(r[2], sc, parse("SELECT * FROM T", sc));
		assertEquals(List.of("begin", "end"), r[2].await(2));
		pool.shutdown();
		// shutdown sends TABLE_IS_SHUTTING_DOWN to listeners still registered; r[0], removed
		// earlier, gets nothing more.
		assertEquals(List.of("begin", "end", "TABLE_IS_SHUTTING_DOWN"), r[1].await(3));
		assertEquals(List.of("begin", "end", "TABLE_IS_SHUTTING_DOWN"), r[2].await(3));
		assertEquals(List.of("begin", "end"), r[0].events);
		engine.close();
	}
}
