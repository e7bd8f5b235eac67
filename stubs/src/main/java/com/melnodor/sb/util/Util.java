// Stand-in for the StreamBase utility library: system properties and strings.
package com.melnodor.sb.util;

/** System-property readers that fall back to a default when a value is unset or malformed. */
public final class Util {
	private Util() {
	}

	public static String getSystemProperty(String name) {
		return System.getProperty(name);
	}

	public static String getSystemProperty(String name, String def) {
		return System.getProperty(name, def);
	}

	public static boolean getBooleanSystemProperty(String name) {
		return getBooleanSystemProperty(name, false);
	}

	public static boolean getBooleanSystemProperty(String name, boolean def) {
		String v = System.getProperty(name);
		return isEmpty(v) ? def : Boolean.parseBoolean(v.trim());
	}

	public static int getIntSystemProperty(String name, int def) {
		return (int) getLongSystemProperty(name, def);
	}

	public static long getLongSystemProperty(String name, long def) {
		try {
			return Long.parseLong(System.getProperty(name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** True for null and "". */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
