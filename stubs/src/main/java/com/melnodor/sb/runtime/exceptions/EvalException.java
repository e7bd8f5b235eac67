// Stand-in for the StreamBase runtime: expression error.
package com.melnodor.sb.runtime.exceptions;

/** An expression that cannot be parsed, typed or evaluated. */
public class EvalException extends RuntimeException {
	public EvalException(String message) {
		super(message);
	}
}
