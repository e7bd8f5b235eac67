package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.table.CatalogedTable;

import java.util.Collection;

/** The tables a server serves, by id. */
public interface Catalog {
	/** The table of this id; a LiveViewException when there is none. */
	CatalogedTable getCatalogedTable(String id) throws LiveViewException;

	/** Every cataloged table. */
	Collection<CatalogedTable> getCatalogedTables();
}
