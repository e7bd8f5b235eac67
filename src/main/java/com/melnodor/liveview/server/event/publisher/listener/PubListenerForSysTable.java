/*
 * Writes each publisher status of one table into the session table publisher table of the running
 * server's catalog. It stays registered for further status.
 */
package com.melnodor.liveview.server.event.publisher.listener;

import com.melnodor.liveview.server.core.AbstractCatalog;
import com.melnodor.liveview.server.event.publisher.PubStatusEvent;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.ReliableTable;
import com.melnodor.liveview.server.util.SpringUtil;

/** Keeps the LVSessionPublishers rows of a table current with the status of its publishers. */
public class PubListenerForSysTable implements PubListener {
	private final CatalogedTable catalogedTable;
	private final String id;

	public PubListenerForSysTable(CatalogedTable catalogedTable, ReliableTable table) {
		this.catalogedTable = catalogedTable;
		// The id depends only on the table name, so two listeners for tables of the same name
		// share one id.
		this.id = "systable-" + table.getName();
	}

	@Override
	public String getListenerIdentifier() {
		return id;
	}

	@Override
	public boolean statusReceived(PubStatusEvent event) {
		// A status without a publisher name has no row to update and is skipped.
		if (event.getPublisherName() != null) {
			((AbstractCatalog) SpringUtil.getLiveViewServer().getCatalog()).getSessionTablePublisherTable()
				.update(event.getPublisherName(), catalogedTable, event.getLastPublishedSN(), event.getLastPersistedSN());
		}
		return true;
	}
}
