package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;

import java.util.Map;

/**
 * Helpers shared by the engine connections of a pool.
 */
public final class StreamBaseConnectionUtil {
	private StreamBaseConnectionUtil() {
	}

	/** A password needs a user to go with it. */
	public static void checkForAuthMismatch(StreamBaseURI uri) throws URIException {
		if (uri.getPassword() != null && uri.getUser() == null) {
			throw new URIException("A password without a user in " + uri.safeString());
		}
	}

	/**
	 * Sends the table's schema and key fields to the engine unless this connection already has.
	 * The server's own pool (no control) replaces a table it defined differently; a provider's
	 * pool only creates a missing table, since the table belongs to another server.
	 * @param defined table name to the schema already sent on this connection
	 */
	static void define(StreamBaseClient client, StreamBaseConnectionPool pool, String table, CatalogedTable catalogedTable,
			Map<String, Schema> defined) throws StreamBaseException {
		Schema schema = catalogedTable == null ? null : catalogedTable.getSchema(true);
		if (schema != null && !schema.equals(defined.get(table))) {
			client.call("define", table, schema, catalogedTable.getKeyFields().toArray(new String[0]), pool.getControl() == null);
			defined.put(table, schema);
		}
	}

	static LiveViewException error(StreamBaseException e) {
		return LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.getMessage());
	}
}
