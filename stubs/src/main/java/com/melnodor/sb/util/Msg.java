// Stand-in for the StreamBase utility library: message formatting.
package com.melnodor.sb.util;

import java.text.MessageFormat;
import java.util.Arrays;

/** Formats messages with {0}-style placeholders; arguments are inserted as their plain strings. */
public final class Msg {
	private Msg() {
	}

	public static String format(String pattern, Object... args) {
		return MessageFormat.format(pattern, Arrays.stream(args).map(String::valueOf).toArray());
	}
}
