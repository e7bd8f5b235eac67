// Stand-in for the DTM service discovery error.
package com.tibco.ep.dtm.discovery;

public class DiscoveryException extends Exception
{
	public DiscoveryException(String message)
	{
		super(message);
	}
}
