// Stand-in for the DTM metrics API: a counter registered by name.
package com.tibco.ep.dtm.metrics.api;

public interface ICounter
{
	void increment();

	void decrement();

	void add(long delta);

	long getCount();

	/** Removes the counter from the registry; false when it was no longer registered. */
	boolean unregister();

	static Builder builder()
	{
		return new Builder();
	}

	/** Asks Registry.register for a counter. */
	final class Builder
	{
		Builder()
		{
		}
	}
}
