package com.melnodor.liveview.server.table.sbcp;

/**
 * A pooled engine resource that may be closed once it has been idle.
 */
public interface Expirable {
	/** True when nothing has used the resource for at least the idle time. */
	boolean beenIdle();

	/** Releases the resource. */
	void close();
}
