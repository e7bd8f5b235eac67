// Stand-in for the StreamBase client library: base checked exception.
package com.melnodor.sb;

/** A StreamBase error. */
public class StreamBaseException extends Exception {
	public StreamBaseException(String message) {
		super(message);
	}

	public StreamBaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
