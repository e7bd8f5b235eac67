// Stand-in for the DTM metrics registry: counting ICounters by name in this JVM.
package com.tibco.ep.dtm.metrics.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Registry
{
	private static final Registry INSTANCE = new Registry();
	private final Map<String, ICounter> metrics = new ConcurrentHashMap<>();

	public static Registry getInstance()
	{
		return INSTANCE;
	}

	/** The counter of that name, made at its first registration. */
	public ICounter register(String name, String description, ICounter.Builder builder)
	{
		return metrics.computeIfAbsent(name, Counter::new);
	}

	/** The registered counter of that name, or null. */
	public ICounter get(String name)
	{
		return metrics.get(name);
	}

	private final class Counter implements ICounter
	{
		private final String name;
		private final AtomicLong count = new AtomicLong();

		Counter(String name)
		{
			this.name = name;
		}

		@Override
		public void increment()
		{
			count.incrementAndGet();
		}

		@Override
		public void decrement()
		{
			count.decrementAndGet();
		}

		@Override
		public void add(long delta)
		{
			count.addAndGet(delta);
		}

		@Override
		public long getCount()
		{
			return count.get();
		}

		@Override
		public boolean unregister()
		{
			return metrics.remove(name, this);
		}
	}
}
