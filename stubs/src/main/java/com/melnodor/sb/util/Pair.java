// Stand-in for the StreamBase utility library: an immutable pair.
package com.melnodor.sb.util;

/** Two values. */
public class Pair<A, B> {
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getKey() {
		return first;
	}
}
