// Stand-in for a DTM discovered service: name, type, address and properties.
package com.tibco.ep.dtm.discovery;

import java.util.Optional;

public interface IService
{
	String getName();

	String getType();

	Optional<String> getAddress();

	Optional<String> getProperty(String name) throws DiscoveryException;
}
