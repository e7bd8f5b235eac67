package com.melnodor.liveview.server.table.publisher;

/** Stands for one named publisher of a table, to poll its latest status. */
public class TabPubNamedUnRealForPolling extends TabPubUnReal {
	public TabPubNamedUnRealForPolling(String publisherName, String tableName) {
		super(publisherName, tableName);
	}
}
