package com.melnodor.liveview.server.query;

import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.sb.Schema;

/** A query parsed against a cataloged table. toString() is the query text. */
public interface QueryModel extends QueryModelBase {
	CatalogedTable getCatalogedTable();

	/** @return the schema of the result rows */
	Schema getSchema();

	/** @return the predicate the user wrote, without additional predicates */
	String getDisplayablePredicate();

	/** @return true for aggregate, group-by and pivot queries */
	boolean isAggQuery();

	/** @return true when a projection item is not a plain field name */
	boolean isCalcColumnQuery();

	/** @return true for a time window or a predicate using now() */
	boolean hasTemporalPredicate();
}
