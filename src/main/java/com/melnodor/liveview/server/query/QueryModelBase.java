package com.melnodor.liveview.server.query;

import com.melnodor.liveview.client.LiveViewQueryType;

import java.util.List;

/** The clauses of a parsed query and its type. */
public interface QueryModelBase {
	LiveViewQueryType getQueryType();

	/** @return the name of the queried table */
	String getTable();

	String getProjection();

	boolean hasPredicate();

	/** @return the predicate rows must match, including any additional (row level) predicate */
	String getPredicate();

	boolean hasLimit();

	/** @return the row limit, -1 for none */
	int getLimit();

	boolean hasGroupBy();

	List<String> getGroupBy();

	boolean hasHaving();

	String getHaving();

	boolean hasOrderBy();

	String getOrderDefinition();

	boolean hasPivot();

	String getPivotAggExpression();

	String getPivotField();

	String getPivotValues();

	String getTimestampField();

	String getWindowStartExpr();

	String getWindowEndExpr();
}
