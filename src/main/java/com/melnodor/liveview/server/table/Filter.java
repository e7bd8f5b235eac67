package com.melnodor.liveview.server.table;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.Expr;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;

/** A predicate on the tuples of one schema. */
public class Filter {
	private final Expr predicate;

	/** @throws EvalException when the predicate is not a boolean expression on the schema */
	public Filter(String predicate, Schema schema) {
		this.predicate = ExprUtil.parsePredicate(predicate, schema);
	}

	/** @return true when the tuple (of the filter's schema) matches; a null result does not match */
	public boolean eval(Tuple tuple) {
		return predicate.test(tuple);
	}
}
