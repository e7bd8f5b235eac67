// Stand-in for the StreamBase operator API: a missing resource.
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

/** A resource (file) that could not be found; the message names it. */
public class ResourceNotFoundException extends StreamBaseException {
	public ResourceNotFoundException(String resource) {
		super(resource);
	}
}
