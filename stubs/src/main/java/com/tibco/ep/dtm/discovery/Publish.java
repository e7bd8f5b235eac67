// Stand-in for DTM service discovery publishing: the in-JVM registry of services, filled by whoever plays the host.
package com.tibco.ep.dtm.discovery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Publish
{
	private static final Map<String, Service> SERVICES = new LinkedHashMap<>();
	private static final List<Browse> BROWSES = new ArrayList<>();

	/** Publishes a service, or replaces the one of that name; browses see it added, or changed. */
	public void publish(String name, String type, String address, Map<String, String> properties)
	{
		Service s = new Service(name, type, address, Map.copyOf(properties));
		Service old;
		List<Browse> browses;
		synchronized (SERVICES) {
			old = SERVICES.put(name, s);
			browses = new ArrayList<>(BROWSES);
		}
		browses.forEach(b -> b.report(s, old));
	}

	/** Removes a published service; browses see it removed. */
	public void remove(String name)
	{
		Service old;
		List<Browse> browses;
		synchronized (SERVICES) {
			old = SERVICES.remove(name);
			browses = new ArrayList<>(BROWSES);
		}
		if (old != null) {
			browses.forEach(b -> b.report(null, old));
		}
	}

	static List<IService> services()
	{
		synchronized (SERVICES) {
			return new ArrayList<>(SERVICES.values());
		}
	}

	static void addBrowse(Browse browse)
	{
		synchronized (SERVICES) {
			BROWSES.add(browse);
		}
	}

	static boolean matches(IService s, Map<String, String> filters)
	{
		String name = filters.get("name");
		return name == null || s.getName().contains(name);
	}

	static Map<String, String> properties(IService s)
	{
		return ((Service) s).properties;
	}

	private static final class Service implements IService
	{
		private final String name, type, address;
		private final Map<String, String> properties;

		Service(String name, String type, String address, Map<String, String> properties)
		{
			this.name = name;
			this.type = type;
			this.address = address;
			this.properties = properties;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getType()
		{
			return type;
		}

		@Override
		public Optional<String> getAddress()
		{
			return Optional.ofNullable(address);
		}

		@Override
		public Optional<String> getProperty(String property)
		{
			return Optional.ofNullable(properties.get(property));
		}

		@Override
		public String toString()
		{
			return name + "(" + type + ")@" + address;
		}
	}
}
