package com.melnodor.liveview.server.table.plugin;

import java.util.List;
import java.util.Map;

/** The named parameters of a table provider; a name may have several values. */
public class TableProviderParameters {
	private final Map<String, List<String>> values;

	public TableProviderParameters(Map<String, List<String>> values) {
		this.values = values;
	}

	/** The first value of the parameter, or the default. */
	public String getString(String name, String defaultValue) {
		List<String> v = values.get(name);
		return v == null || v.isEmpty() ? defaultValue : v.get(0);
	}

	/** The first value as an int, or the default when missing. */
	public int getInt(String name, int defaultValue) {
		String v = getString(name, null);
		return v == null ? defaultValue : Integer.parseInt(v.trim());
	}

	/** All values of the parameter, empty when it is missing. */
	public List<String> getMultivalue(String name) {
		return values.getOrDefault(name, List.of());
	}
}
