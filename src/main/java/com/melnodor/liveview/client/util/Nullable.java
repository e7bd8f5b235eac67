package com.melnodor.liveview.client.util;

import java.util.function.Consumer;

/**
 * Helpers for values that may be null.
 */
public final class Nullable {
	private Nullable() {
	}

	/** Gives the value to the action unless it is null. */
	public static <T> void doBind(T value, Consumer<? super T> action) {
		if (value != null) {
			action.accept(value);
		}
	}
}
