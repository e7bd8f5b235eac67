package com.melnodor.liveview.server.table.plugin;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.table.CatalogedTable;

import java.io.File;
import java.util.Collection;

/** What a {@link TableProvider} may do with the catalog and with itself. */
public interface TableProviderControl {
	/** Disables the provider's tables, shuts the provider down and starts it again. */
	void disableAllAndRestart();

	/*
	 * setEnabled, shutMeDown, clearRetryCount and locateFile: declared for RemoteLiveViewListener's
	 * control, which overrides them; nothing calls them, so no other control offers them.
	 */
	default void setEnabled(String tableId, boolean enabled) throws LiveViewException {
		throw new UnsupportedOperationException();
	}

	/** The provider's cataloged table of this name, null if none. */
	CatalogedTable getTable(String remappedName);

	/** The provider's cataloged tables. */
	Collection<CatalogedTable> getTables();

	void insert(CatalogedTable catalogedTable);

	void update(CatalogedTable catalogedTable);

	void upsert(CatalogedTable catalogedTable);

	void delete(String remappedName);

	default void shutMeDown() {
		throw new UnsupportedOperationException();
	}

	default void clearRetryCount() {
		throw new UnsupportedOperationException();
	}

	default File locateFile(String filename, boolean required) throws LiveViewException {
		throw new UnsupportedOperationException();
	}
}
