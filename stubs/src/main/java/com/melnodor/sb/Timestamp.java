// Stand-in for the StreamBase client library: timestamps.
package com.melnodor.sb;

import java.io.Serializable;
import java.util.Date;

/** An absolute time in milliseconds since the epoch. */
public class Timestamp implements Serializable, Comparable<Timestamp> {
	private final long millis;

	public Timestamp(long millis) {
		this.millis = millis;
	}

	public Timestamp(Date date) {
		this(date.getTime());
	}

	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * A timestamp from milliseconds.
	 * @param type 0, an absolute time: the only kind the stand-in has
	 */
	public static Timestamp msecs(int type, long millis) {
		if (type != 0) {
			throw new IllegalArgumentException("unsupported timestamp type " + type);
		}
		return new Timestamp(millis);
	}

	public long toMsecs() {
		return millis;
	}

	@Override
	public int compareTo(Timestamp o) {
		return Long.compare(millis, o.millis);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Timestamp && ((Timestamp) o).millis == millis;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(millis);
	}

	/** The milliseconds as a decimal string. */
	@Override
	public String toString() {
		return String.valueOf(millis);
	}
}
