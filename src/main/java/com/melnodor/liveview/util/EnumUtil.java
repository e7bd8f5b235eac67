package com.melnodor.liveview.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Enum sets as text that people read, and back.
 */
public final class EnumUtil {
	private EnumUtil() {
	}

	/** For example {QUERY, CAN_BE_EXTERNALLY_HOSTED} gives "query, can be externally hosted". */
	public static String toReadableString(Collection<? extends Enum<?>> values) {
		return values.stream().map(v -> v.name().toLowerCase(Locale.ROOT).replace('_', ' ')).collect(Collectors.joining(", "));
	}

	/** The constants named in a toReadableString text; unknown names are left out. */
	public static <E extends Enum<E>> EnumSet<E> fromReadableString(Class<E> type, String text) {
		EnumSet<E> set = EnumSet.noneOf(type);
		if (text != null) {
			Arrays.stream(text.split(",")).map(s -> s.trim().toUpperCase(Locale.ROOT).replace(' ', '_'))
				.forEach(n -> Arrays.stream(type.getEnumConstants()).filter(c -> c.name().equals(n)).forEach(set::add));
		}
		return set;
	}
}
