// Stand-in for a DTM service discovery lookup: reads the in-JVM registry that Publish fills.
package com.tibco.ep.dtm.discovery;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Lookup
{
	Lookup()
	{
	}

	/** The published services whose name contains the "name" filter, if any. */
	List<IService> services(Map<String, String> filters)
	{
		return Publish.services().stream().filter(s -> Publish.matches(s, filters)).collect(Collectors.toList());
	}
}
