package com.melnodor.liveview.client;

/** A query to run on a server: a table and an optional predicate. */
public class QueryConfig {
	private String table;
	private String predicate;

	/** Selects every field of the table's rows matching the predicate (null or empty: all rows). */
	public void setQuery(String table, String predicate) {
		this.table = table;
		this.predicate = predicate;
	}

	public String getTable() {
		return table;
	}

	/** The query text. */
	public String getQuery() {
		return "SELECT * FROM " + table + (predicate == null || predicate.trim().isEmpty() ? "" : " WHERE " + predicate);
	}
}
