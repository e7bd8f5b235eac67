package com.melnodor.liveview.client;

/** Hears how a server's list of tables changes. */
public interface TableListListener {
	void handleTableAdded(Table table);

	void handleTableModified(Table table);

	/** A table that was enabled is now disabled. */
	void handleTableDisabled(Table table);

	void handleTableRemoved(Table table);
}
