package com.melnodor.liveview.server.table.ha;

import com.melnodor.liveview.client.LiveViewException;

/** A consumer that may fail with a LiveViewException. */
@FunctionalInterface
public interface LVConsumer<T> {
	void accept(T t) throws LiveViewException;
}
