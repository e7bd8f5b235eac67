package com.melnodor.liveview.server.table.plugin;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.table.CatalogedTable;

import java.io.File;
import java.util.Collection;

/** What a {@link TableProvider} may do with the catalog and with itself. */
public interface TableProviderControl {
	/** Disables the provider's tables, shuts the provider down and starts it again. */
	void disableAllAndRestart();

	void setEnabled(String tableId, boolean enabled) throws LiveViewException;

	/** The provider's cataloged table of this name, null if none. */
	CatalogedTable getTable(String remappedName);

	/** The provider's cataloged tables. */
	Collection<CatalogedTable> getTables();

	void insert(CatalogedTable catalogedTable);

	void update(CatalogedTable catalogedTable);

	void upsert(CatalogedTable catalogedTable);

	void delete(String remappedName);

	/** Shuts the provider down and removes its tables. */
	void shutMeDown();

	/** Resets the count of restarts, after the provider has started well. */
	void clearRetryCount();

	/**
	 * Finds a file of the project.
	 * @param required whether a missing file is an error
	 * @return the file, null when it is missing and not required
	 */
	File locateFile(String filename, boolean required) throws LiveViewException;
}
