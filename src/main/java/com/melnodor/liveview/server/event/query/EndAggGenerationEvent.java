/*
 * Marks the end of one generation of aggregate results. dispatch calls the listener's aggGenEnd,
 * and the client protocol sends it as AGG_GEN_END.
 */
package com.melnodor.liveview.server.event.query;

import com.melnodor.liveview.server.event.QueryEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;

/** Ends one generation of aggregate results. */
public class EndAggGenerationEvent extends QueryEvent {
	private static final long serialVersionUID = 1L;

	public EndAggGenerationEvent(Object source) {
		super(source);
	}

	@Override
	public void dispatch(QueryEventListener listener) {
		listener.aggGenEnd(this);
	}
}
