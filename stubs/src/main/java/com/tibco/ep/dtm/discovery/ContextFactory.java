// Stand-in for the DTM service discovery context factory.
package com.tibco.ep.dtm.discovery;

public final class ContextFactory
{
	/** In one JVM a lookup answers at once, so the timeout does not matter. */
	public static Lookup createLookup(long timeoutMillis) throws DiscoveryException
	{
		return new Lookup();
	}
}
