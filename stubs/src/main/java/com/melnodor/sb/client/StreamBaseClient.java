// Stand-in for the StreamBase client library: a TCP connection to the stand-in engine.
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * A connection to the engine ({@link com.melnodor.sb.engine.Engine}). Messages are Object arrays in
 * Java serialization: a request is {id, operation, arguments...}; the engine sends {REPLY, id,
 * result, error}, {DEQUEUE, stream, schema, tuples} and {STATUS, table, publisher, sequence}.
 * Events are handed to the event handler on the reading thread, before the reply of the request
 * that caused them.
 */
public class StreamBaseClient {
	public static final String REPLY = "r", DEQUEUE = "d", STATUS = "p";
	private final StreamBaseURI uri;
	private final int timeout;
	private final Socket socket;
	private final ObjectOutputStream out;
	private final Map<Long, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();
	private final AtomicLong ids = new AtomicLong();
	private volatile Consumer<Object[]> eventHandler = m -> { };
	private volatile Consumer<Throwable> dropHandler = t -> { };
	private volatile boolean closed;

	/** Connects to the first of the URIs that answers. */
	public StreamBaseClient(List<StreamBaseURI> uris, ClientSettings settings) throws StreamBaseException {
		this.timeout = settings.getXmlRpcTimeoutMS();
		Link c = connect(uris, settings);
		this.uri = c.uri();
		this.socket = c.socket();
		this.out = c.out();
		Thread reader = new Thread(() -> read(c.in()), "sb-client " + uri.safeString());
		reader.setDaemon(true);
		reader.start();
	}

	private record Link(StreamBaseURI uri, Socket socket, ObjectOutputStream out, ObjectInputStream in) {
	}

	/** The connection to the first URI that answers. */
	private static Link connect(List<StreamBaseURI> uris, ClientSettings settings) throws StreamBaseException {
		IOException last = null;
		for (StreamBaseURI u : uris) {
			Socket s = new Socket();
			try {
				s.setTcpNoDelay(settings.isTcpNoDelay());
				s.connect(new InetSocketAddress(u.getHost(), u.getPort()), settings.getXmlRpcTimeoutMS());
				s.setSoTimeout(settings.getXmlRpcTimeoutMS());
				ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
				out.flush();
				ObjectInputStream in = new ObjectInputStream(s.getInputStream());
				s.setSoTimeout(0);
				return new Link(u, s, out, in);
			} catch (IOException e) {
				last = e;
				try {
					s.close();
				} catch (IOException x) {
					e.addSuppressed(x);
				}
			}
		}
		throw new StreamBaseException("Cannot connect to the engine at " + uris.stream().map(StreamBaseURI::safeString).toList(), last);
	}

	private void read(ObjectInputStream in) {
		Throwable reason;
		try {
			while (true) {
				Object[] m = (Object[]) in.readObject();
				if (REPLY.equals(m[0])) {
					CompletableFuture<Object> f = pending.remove(m[1]);
					if (f != null && m[3] != null) {
						f.completeExceptionally(new StreamBaseException((String) m[3]));
					} else if (f != null) {
						f.complete(m[2]);
					}
				} else {
					eventHandler.accept(m);
				}
			}
		} catch (Exception e) {
			reason = e;
		}
		boolean wanted = closed;
		close();
		StreamBaseException e = new StreamBaseException("Connection to " + uri.safeString() + " dropped", reason);
		pending.values().forEach(f -> f.completeExceptionally(e));
		if (!wanted) {
			dropHandler.accept(e);
		}
	}

	/** Sends a request and waits for its result, at most the settings' timeout. */
	public Object call(Object... request) throws StreamBaseException {
		long id = ids.incrementAndGet();
		CompletableFuture<Object> f = new CompletableFuture<>();
		pending.put(id, f);
		try {
			send(id, request);
			return f.get(timeout, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			throw (StreamBaseException) e.getCause();
		} catch (InterruptedException | TimeoutException e) {
			throw new StreamBaseException("No answer from " + uri.safeString() + " to " + request[0], e);
		} finally {
			pending.remove(id);
		}
	}

	/** Sends a request without waiting for its result. */
	public void send(Object... request) throws StreamBaseException {
		send(ids.incrementAndGet(), request);
	}

	private void send(long id, Object[] request) throws StreamBaseException {
		Object[] m = new Object[request.length + 1];
		m[0] = id;
		System.arraycopy(request, 0, m, 1, request.length);
		synchronized (out) {
			try {
				if (closed) {
					throw new IOException("closed");
				}
				out.writeObject(m);
				out.reset();
				out.flush();
			} catch (IOException e) {
				throw new StreamBaseException("Cannot send " + request[0] + " to " + uri.safeString() + ": " + e.getMessage(), e);
			}
		}
	}

	/** Takes the engine's events (not the replies). */
	public void setEventHandler(Consumer<Object[]> handler) {
		this.eventHandler = handler;
	}

	/** Is told when the connection drops without {@link #close()}. */
	public void setDropHandler(Consumer<Throwable> handler) {
		this.dropHandler = handler;
	}

	public StreamBaseURI getURI() {
		return uri;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// nothing more to release
		}
	}
}
