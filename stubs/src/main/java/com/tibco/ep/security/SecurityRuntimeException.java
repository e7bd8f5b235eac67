// Stand-in for the DTM security runtime error.
package com.tibco.ep.security;

public class SecurityRuntimeException extends RuntimeException
{
	public SecurityRuntimeException(String message)
	{
		super(message);
	}
}
