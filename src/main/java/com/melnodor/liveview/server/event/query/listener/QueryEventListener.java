package com.melnodor.liveview.server.event.query.listener;

import com.melnodor.liveview.server.event.query.BeginDeleteEvent;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndAggGenerationEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;

/** Receives the events of one query. */
public interface QueryEventListener {
	/** The unique id of the query. */
	String getId();

	/** Records the id the query has on the server that runs it. */
	void setServerQid(String qid);

	boolean isClosed();

	void tupleAdded(TupleAddedEvent event);

	void tupleUpdated(TupleUpdatedEvent event);

	void tupleRemoved(TupleRemovedEvent event);

	void snapshotBegin(BeginSnapshotEvent event);

	void snapshotEnd(EndSnapshotEvent event);

	void exceptionRaised(QueryExceptionEvent event);

	void deleteBegin(BeginDeleteEvent event);

	void deleteEnd(EndDeleteEvent event);

	void aggGenEnd(EndAggGenerationEvent event);
}
