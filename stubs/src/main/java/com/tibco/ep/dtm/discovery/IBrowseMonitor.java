// Stand-in for the DTM service discovery browse callbacks.
package com.tibco.ep.dtm.discovery;

import java.util.Map;

public interface IBrowseMonitor
{
	void error(DiscoveryException cause);

	void serviceAdded(IService service, Map<String, String> watchedProperties);

	void serviceChanged(IService service, Map<String, String> newValues, Map<String, String> previousValues);

	void serviceRemoved(IService service);
}
