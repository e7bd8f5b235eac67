package com.melnodor.liveview.server.table;

import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.qt.runtime.SimpleExpressionCalculatorFactory;
import com.melnodor.sb.qt.runtime.SimpleExprsCalculator;

/** Computes a query's projection, calculated columns included, from a row. */
public class LiveViewCalColumnTupleCopier extends LiveViewDataCopier {
	private final SimpleExprsCalculator calculator;
	private final TupleCopier project;

	/**
	 * @param source the schema of the rows given, the same as work
	 * @param blacklist comma-separated function names the projection may not call
	 * @throws com.melnodor.sb.runtime.exceptions.EvalException on a bad or blacklisted expression
	 */
	public LiveViewCalColumnTupleCopier(Schema source, Schema work, QueryModel query, String blacklist)
			throws StreamBaseException {
		calculator = SimpleExpressionCalculatorFactory.createCacheCalculator(query.getProjection(), work,
				work.getFieldCount(), blacklist);
		project = new TupleCopier(calculator.getOutputSchema(), query.getSchema(), true);
	}

	@Override
	public void copyTuple(Tuple from, Tuple to) throws StreamBaseException {
		project.copyTuple(calculator.calculateWithTuple(from), to);
	}
}
