package com.melnodor.liveview.client.util;

/**
 * Rethrows checked throwables without declaring them.
 */
public final class Wrap {
	private Wrap() {
	}

	/** Throws t as it is, checked or not; declared to return so callers may write "throw Wrap.throwUnchecked(t)". */
	public static RuntimeException throwUnchecked(Throwable t) {
		return Wrap.<RuntimeException>sneak(t);
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneak(Throwable t) throws E {
		throw (E) t;
	}
}
