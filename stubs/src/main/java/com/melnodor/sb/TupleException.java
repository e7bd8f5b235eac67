// Stand-in for the StreamBase client library: tuple access error.
package com.melnodor.sb;

/** A bad field name, index, type or null value in a tuple. */
public class TupleException extends StreamBaseException {
	public TupleException(String message) {
		super(message);
	}
}
