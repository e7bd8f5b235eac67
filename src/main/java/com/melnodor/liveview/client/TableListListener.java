package com.melnodor.liveview.client;

/** Hears how a server's list of tables changes. */
public interface TableListListener {
	/** The earlier list no longer holds; tables will be reported again. */
	void handleTablesReset();

	void handleTableAdded(Table table);

	void handleTableModified(Table table);

	/** A table that was enabled is now disabled. */
	void handleTableDisabled(Table table);

	void handleTableRemoved(Table table);
}
