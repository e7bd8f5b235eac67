package com.melnodor.liveview.server.table.plugin;

import com.melnodor.liveview.client.LiveViewException;

/** A source of tables from outside the server, named by an external-server-connection file. */
public interface TableProvider {
	/**
	 * Prepares the provider.
	 * @param id the connection's id
	 * @param control catalogs the provider's tables
	 * @param parameters the connection's parameters
	 * @param mapper maps the provider's table names to cataloged names
	 */
	void initialize(String id, TableProviderControl control, TableProviderParameters parameters, TableNameMapper mapper)
			throws LiveViewException;

	/** Starts providing tables. */
	void start() throws LiveViewException;

	/** Stops providing tables. */
	void shutdown();
}
