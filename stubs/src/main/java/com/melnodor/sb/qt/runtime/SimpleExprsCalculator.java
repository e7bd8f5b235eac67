// Stand-in for the StreamBase runtime: calculated columns.
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.Expr;
import com.melnodor.sb.runtime.exceptions.EvalException;

/** Computes a list of expressions over an input tuple into a tuple of the output schema. */
public class SimpleExprsCalculator {
	private final Schema output;
	private final Expr[] exprs;

	SimpleExprsCalculator(Schema output, Expr[] exprs) {
		this.output = output;
		this.exprs = exprs;
	}

	public Schema getOutputSchema() {
		return output;
	}

	/** A new output tuple computed from the input. */
	public Tuple calculateWithTuple(Tuple input) throws EvalException {
		Tuple t = output.createTuple();
		for (int i = 0; i < exprs.length; i++) {
			try {
				t.setField(i, exprs[i].eval(input));
			} catch (TupleException e) {
				throw new EvalException(e.getMessage());
			}
		}
		return t;
	}
}
