// Stand-in for the DTM service discovery context factory.
package com.tibco.ep.dtm.discovery;

public final class ContextFactory
{
	/** In one JVM a lookup answers at once, so the timeout only has to be valid. */
	public static Lookup createLookup(long timeoutMillis) throws DiscoveryException
	{
		if (timeoutMillis < 0) {
			throw new DiscoveryException("Negative lookup timeout " + timeoutMillis);
		}
		return new Lookup();
	}
}
