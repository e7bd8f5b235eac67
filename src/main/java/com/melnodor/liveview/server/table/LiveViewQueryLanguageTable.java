package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelImpl;
import com.melnodor.liveview.server.query.QueryParser;

/** A table queried in the LiveView query language. */
public abstract class LiveViewQueryLanguageTable implements Table {
	/** The name the data layer knows the table by; null for a parser only. */
	private final String queryingName;

	protected LiveViewQueryLanguageTable(String queryingName) {
		this.queryingName = queryingName;
	}

	/**
	 * Parses the query for the cataloged table. The table's predicate filter and the additional
	 * predicate both restrict the rows; the model's table becomes this table's querying name.
	 */
	@Override
	public QueryModel parseQuery(CatalogedTable catalogedTable, String queryString, LiveViewQueryType lvqt,
			boolean includeInternal, String additionalPredicate) throws LiveViewException {
		QueryModelImpl query = new QueryModelImpl(catalogedTable, queryString, lvqt, includeInternal,
				QueryParser.and(catalogedTable.getPredicateFilter(), additionalPredicate));
		if (queryingName != null) {
			query.setTable(queryingName);
		}
		return query;
	}
}
