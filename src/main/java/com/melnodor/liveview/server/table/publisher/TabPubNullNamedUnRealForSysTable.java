package com.melnodor.liveview.server.table.publisher;

/** Stands for all publishers of a table, to keep the system tables current with their status. */
public class TabPubNullNamedUnRealForSysTable extends TabPubUnReal {
	public TabPubNullNamedUnRealForSysTable(String tableName) {
		super(null, tableName);
	}
}
