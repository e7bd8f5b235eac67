/*
 * Forwards a client session's rows to one table publisher and keeps that publisher's totals: the
 * rows published so far and the time of the last publish.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.Tuple;

import java.util.List;

/**
 * A client's named publisher on a table; each publish updates its LVSessionPublishers row.
 */
public class ClientSessionTablePublisher extends AbstractSessionTablePublisher {

	ClientSessionTablePublisher(ClientSession session, String table, TablePublisher publisher) {
		super(session, table, publisher);
	}

	/**
	 * Synchronized so that concurrent publishes keep the count, the time and the table row in
	 * step. If publisher.publish throws, nothing after it runs and the totals stay unchanged.
	 */
	synchronized void publish(List<Tuple> rows) throws LiveViewException {
		publisher.publish(rows);
		totalPublished += rows.size();
		lastPublishTime = System.currentTimeMillis();
		session.sessionPublishersTable.update(this);
	}
}
