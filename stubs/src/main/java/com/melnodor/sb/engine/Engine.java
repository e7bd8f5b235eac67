// Stand-in for the StreamBase engine: a process hosting the data tables of LiveView servers.
package com.melnodor.sb.engine;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.expr.Expr;
import com.melnodor.sb.expr.ExprUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.melnodor.sb.client.StreamBaseClient.DEQUEUE;
import static com.melnodor.sb.client.StreamBaseClient.REPLY;
import static com.melnodor.sb.client.StreamBaseClient.STATUS;

/**
 * Hosts tables by name, rows by key, on a loopback port ({@code java ... Engine [port]}, 10000 by
 * default). Requests (see {@link com.melnodor.sb.client.StreamBaseClient}):
 * <ul>
 * <li>define table schema keyFields[] replace: creates the table; when replace is true, a different
 * schema or key replaces it empty and its queries get a reset (control 6, null data);</li>
 * <li>query stream table predicate|null fields[]|null continuous: on the stream, tuples
 * (TransferControlField int, ContainedData tuple): 1, a 3 per matching row, 2, then while
 * continuous 4 insert, 5 update, 6 delete;</li>
 * <li>end stream: ends the connection's query;</li>
 * <li>publish table publisher rows sequence: upserts by key, assigning
 * CQSInternalID and CQSSequenceNumber, then sends the publisher's sequence as status;</li>
 * <li>status table: the connection gets every status of the table's publishers, the current ones first.</li>
 * </ul>
 */
public final class Engine {
	private static final Logger LOG = LoggerFactory.getLogger(Engine.class);
	private final ServerSocket server;
	private final Map<String, Table> tables = new HashMap<>();
	private final List<Query> queries = new ArrayList<>();
	private final Set<Conn> conns = new HashSet<>();

	public Engine(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		Engine e = new Engine(args.length > 0 ? Integer.parseInt(args[0]) : 10000);
		LOG.info("Engine listening on port {}", e.getPort());
		e.run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Serves connections until {@link #close()}. */
	public void run() {
		while (!server.isClosed()) {
			try {
				new Conn(server.accept()).start();
			} catch (IOException e) {
				LOG.debug("accept", e);
			}
		}
	}

	/** Stops accepting and drops every connection. */
	public synchronized void close() throws IOException {
		server.close();
		for (Conn c : conns) {
			c.socket.close();
		}
	}

	private static final class Table {
		private Schema schema;
		private String[] keys;
		private final Map<Object, Tuple> rows = new LinkedHashMap<>();
		private final Map<String, Long> publishers = new TreeMap<>();
		private long nextId = 1;
		private long seq;
	}

	private static final class Query {
		private final Conn conn;
		private final String stream;
		private final String table;
		private final String predicate;
		private Expr pred;
		private final Schema out;
		private final Schema streamSchema;
		private TupleCopier copier;

		Query(Conn conn, String stream, String table, String predicate, Schema out) {
			this.conn = conn;
			this.stream = stream;
			this.table = table;
			this.predicate = predicate;
			this.out = out;
			this.streamSchema = new Schema(null, new Schema.Field("TransferControlField", CompleteDataType.forInt()),
					new Schema.Field("ContainedData", CompleteDataType.forTuple(out)));
		}

		/** Compiles the predicate and projection against the table's schema. */
		void bind(Schema schema) throws StreamBaseException {
			pred = predicate == null ? null : ExprUtil.parsePredicate(predicate, schema);
			copier = new TupleCopier(schema, out, false);
		}

		boolean matches(Tuple row) {
			return row != null && (pred == null || pred.test(row));
		}

		Tuple control(int code, Tuple row) throws StreamBaseException {
			Tuple t = streamSchema.createTuple();
			t.setInt(0, code);
			if (row != null) {
				Tuple data = out.createTuple();
				copier.copyTuple(row, data);
				t.setTuple(1, data);
			}
			return t;
		}

		void send(List<Tuple> batch) {
			conn.send(DEQUEUE, stream, streamSchema, batch);
		}
	}

	private final class Conn extends Thread {
		private final Socket socket;
		private final Set<String> statusTables = new HashSet<>();
		private ObjectOutputStream out;

		Conn(Socket socket) {
			super("engine " + socket.getRemoteSocketAddress());
			this.socket = socket;
			setDaemon(true);
		}

		@Override
		public void run() {
			try (Socket s = socket) {
				synchronized (this) {
					out = new ObjectOutputStream(s.getOutputStream());
					out.flush();
				}
				synchronized (Engine.this) {
					conns.add(this);
				}
				ObjectInputStream in = new ObjectInputStream(s.getInputStream());
				while (true) {
					Object[] m = (Object[]) in.readObject();
					Object result = null;
					String error = null;
					synchronized (Engine.this) {
						try {
							result = handle(this, m);
						} catch (Exception e) {
							error = e.getMessage() == null ? e.toString() : e.getMessage();
						}
					}
					send(REPLY, m[0], result, error);
				}
			} catch (IOException | ClassNotFoundException e) {
				LOG.debug("connection ended", e);
			} finally {
				synchronized (Engine.this) {
					conns.remove(this);
					queries.removeIf(q -> q.conn == this);
				}
			}
		}

		synchronized void send(Object... m) {
			try {
				out.writeObject(m);
				out.reset();
				out.flush();
			} catch (IOException e) {
				LOG.debug("send failed", e);
				try {
					socket.close();
				} catch (IOException x) {
					LOG.debug("close failed", x);
				}
			}
		}
	}

	private Table table(String name) throws StreamBaseException {
		Table t = tables.get(name);
		if (t == null) {
			throw new StreamBaseException("No table " + name);
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	private Object handle(Conn conn, Object[] m) throws StreamBaseException {
		String op = (String) m[1];
		switch (op) {
		case "define":
			define((String) m[2], (Schema) m[3], (String[]) m[4], (Boolean) m[5]);
			return null;
		case "query":
			query(conn, (String) m[2], (String) m[3], (String) m[4], (String[]) m[5], (Boolean) m[6]);
			return null;
		case "end":
			queries.removeIf(q -> q.conn == conn && q.stream.equals(m[2]));
			return null;
		case "publish":
			publish((String) m[2], (String) m[3], (List<Tuple>) m[4], (Long) m[5]);
			return null;
		case "status":
			conn.statusTables.add((String) m[2]);
			Table t = tables.get(m[2]);
			if (t != null) {
				t.publishers.forEach((p, seq) -> conn.send(STATUS, m[2], p, seq));
			}
			return null;
		default:
			throw new StreamBaseException("Unknown request " + op);
		}
	}

	private void define(String name, Schema schema, String[] keys, boolean replace) throws StreamBaseException {
		Table t = tables.get(name);
		if (t != null && (!replace || t.schema.equals(schema) && Arrays.equals(t.keys, keys))) {
			return;
		}
		if (t == null) {
			tables.put(name, t = new Table());
		}
		t.schema = schema;
		t.keys = keys;
		t.rows.clear();
		for (Query q : new ArrayList<>(queries)) {
			if (q.table.equals(name)) {
				q.send(List.of(q.control(6, null)));
				try {
					q.bind(schema);
				} catch (RuntimeException | StreamBaseException e) {
					queries.remove(q);
				}
			}
		}
	}

	private void query(Conn conn, String stream, String name, String predicate, String[] fields, boolean continuous)
			throws StreamBaseException {
		Table t = table(name);
		Schema.Field[] out = fields == null ? t.schema.getFields().toArray(new Schema.Field[0]) : new Schema.Field[fields.length];
		for (int i = 0; fields != null && i < fields.length; i++) {
			out[i] = t.schema.getField(fields[i]);
		}
		Query q = new Query(conn, stream, name, predicate, new Schema(name, out));
		q.bind(t.schema);
		List<Tuple> batch = new ArrayList<>(List.of(q.control(1, null)));
		for (Tuple row : t.rows.values()) {
			if (q.matches(row)) {
				batch.add(q.control(3, row));
			}
		}
		batch.add(q.control(2, null));
		q.send(batch);
		if (continuous) {
			queries.add(q);
		}
	}

	private void publish(String name, String publisher, List<Tuple> rows, long seq) throws StreamBaseException {
		Table t = table(name);
		for (Tuple in : rows) {
			Tuple row = t.schema.createTuple();
			new TupleCopier(in.getSchema(), t.schema, false).copyTuple(in, row);
			List<Object> key = new ArrayList<>();
			for (String k : t.keys) {
				key.add(row.getField(k));
			}
			Object id = t.keys.length == 0 ? new Object() : key;
			Tuple old = t.rows.get(id);
			if (t.schema.hasField("CQSInternalID")) {
				row.setField("CQSInternalID", old == null ? t.nextId++ : old.getField("CQSInternalID"));
			}
			if (t.schema.hasField("CQSSequenceNumber")) {
				row.setField("CQSSequenceNumber", ++t.seq);
			}
			t.rows.put(id, row);
			for (Query q : queries) {
				boolean was = q.table.equals(name) && q.matches(old), is = q.table.equals(name) && q.matches(row);
				if (was || is) {
					q.send(List.of(q.control(was && is ? 5 : is ? 4 : 6, is ? row : old)));
				}
			}
		}
		t.publishers.put(publisher, seq);
		conns.stream().filter(c -> c.statusTables.contains(name)).forEach(c -> c.send(STATUS, name, publisher, seq));
	}
}
