// Stand-in for the StreamBase client library: a malformed URI.
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

/** A malformed sb:// URI. */
public class URIException extends StreamBaseException {
	public URIException(String message) {
		super(message);
	}
}
