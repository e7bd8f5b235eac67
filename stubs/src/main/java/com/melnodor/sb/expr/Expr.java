// Stand-in for the StreamBase expression language: a compiled expression.
package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.function.Function;

/** An expression typed against a schema; it reads fields by their index in that schema. */
public final class Expr {
	private final CompleteDataType type;
	private final Function<Tuple, Object> fn;

	Expr(CompleteDataType type, Function<Tuple, Object> fn) {
		this.type = type;
		this.fn = fn;
	}

	/** The type of the value; null for the null literal. */
	public CompleteDataType getType() {
		return type;
	}

	public Object eval(Tuple t) throws EvalException {
		return fn.apply(t);
	}

	/** True only when the value is true; null counts as false. */
	public boolean test(Tuple t) throws EvalException {
		return Boolean.TRUE.equals(fn.apply(t));
	}
}
