// Stand-in for DTM service discovery browsing: reports the in-JVM registry's services to a monitor, then their changes.
package com.tibco.ep.dtm.discovery;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class Browse
{
	private final Lookup lookup;
	private final IBrowseMonitor monitor;
	private Map<String, String> filters;

	public Browse(Lookup lookup, IBrowseMonitor monitor)
	{
		this.lookup = lookup;
		this.monitor = monitor;
	}

	/** Reports the matching services as added, then later changes, with all their properties (callers watch no particular ones). */
	public void start(Optional<Map<String, String>> filters, Optional<Set<String>> watchedProperties) throws DiscoveryException
	{
		this.filters = filters.orElse(Map.of());
		Publish.addBrowse(this);
		lookup.services(this.filters).forEach(s -> report(s, null));
	}

	/** Reports a service added (no old one), changed, or removed (no new one); a failing monitor gets the failure as an error. */
	void report(IService now, IService old)
	{
		if (!Publish.matches(now == null ? old : now, filters)) {
			return;
		}
		try {
			if (now == null) {
				monitor.serviceRemoved(old);
			} else if (old == null) {
				monitor.serviceAdded(now, Publish.properties(now));
			} else {
				monitor.serviceChanged(now, Publish.properties(now), Publish.properties(old));
			}
		} catch (RuntimeException e) {
			monitor.error(new DiscoveryException("Reporting " + (now == null ? old : now) + " failed: " + e));
		}
	}
}
