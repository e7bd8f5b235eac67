package com.melnodor.liveview.client;

/** A client connection to a LiveView server. */
public interface LiveViewConnection {
	/** Runs a snapshot query and returns all its rows. */
	SnapshotResult executeSnapshotQuery(QueryConfig query) throws LiveViewException;

	/** Whether the server has the capability. */
	boolean hasCapability(Class<? extends LiveViewServerCapability> capability);

	/**
	 * Polls the server's tables on another thread and reports their changes to the listener, the
	 * tables of the first poll as added when reportExisting is set. A failed poll ends the polling
	 * and tells the ConnectionConfig listener.
	 */
	void registerTableListListener(TableListListener listener, boolean reportExisting);

	Version getVersion() throws LiveViewException;

	/** Ends the session; errors are ignored. */
	void close();

	/** A server version: a.b.c.d gives a in bits 48-63, b in 32-47, c in 16-31 and d in 0-15. */
	final class Version {
		private final String text;

		public Version(String text) {
			this.text = text;
		}

		public long getVersionNumber() {
			long v = 0;
			for (String part : text.split("\\.")) {
				v = v << 16 | Long.parseLong(part) & 0xFFFF;
			}
			return v;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
