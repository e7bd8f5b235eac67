// Stand-in for DTM service discovery browsing: reports the in-JVM registry's services to a monitor, then their changes.
package com.tibco.ep.dtm.discovery;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class Browse
{
	private final Lookup lookup;
	private final IBrowseMonitor monitor;
	private Map<String, String> filters;
	private Set<String> watched;

	public Browse(Lookup lookup, IBrowseMonitor monitor)
	{
		this.lookup = lookup;
		this.monitor = monitor;
	}

	/** Reports the matching services as added, then later changes; the monitor gets the watched properties (all when none are named). */
	public void start(Optional<Map<String, String>> filters, Optional<Set<String>> watchedProperties) throws DiscoveryException
	{
		synchronized (this) {
			if (this.filters != null) {
				throw new DiscoveryException("Browse already started");
			}
			this.filters = filters.orElse(Map.of());
			this.watched = watchedProperties.orElse(null);
		}
		Publish.addBrowse(this);
		lookup.services(this.filters).forEach(s -> report(s, null));
	}

	/** Reports a service added (no old one), changed, or removed (no new one); a failing monitor gets the failure as an error. */
	void report(IService now, IService old)
	{
		try {
			if (now == null) {
				if (Publish.matches(old, filters)) {
					monitor.serviceRemoved(old);
				}
			} else if (Publish.matches(now, filters)) {
				if (old == null) {
					monitor.serviceAdded(now, watched(now));
				} else {
					monitor.serviceChanged(now, watched(now), watched(old));
				}
			}
		} catch (RuntimeException e) {
			monitor.error(new DiscoveryException("Reporting " + (now == null ? old : now) + " failed: " + e));
		}
	}

	private Map<String, String> watched(IService s)
	{
		Map<String, String> out = new HashMap<>(Publish.properties(s));
		if (watched != null) {
			out.keySet().retainAll(watched);
		}
		return out;
	}
}
