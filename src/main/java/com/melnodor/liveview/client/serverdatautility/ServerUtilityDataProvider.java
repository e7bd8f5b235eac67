package com.melnodor.liveview.client.serverdatautility;

import java.util.Locale;

/**
 * Settings of the server's metadata import and export.
 */
public final class ServerUtilityDataProvider {
	private ServerUtilityDataProvider() {
	}

	/** What an import does with an entry whose GUID is stored already. */
	public enum DATA_POLICY {
		/** Keep the stored entry. */
		SKIP,
		/** Import nothing. */
		ABORT,
		/** Replace the stored entry. */
		OVERRIDE;

		/** The policy named by the value, in any case; SKIP for null or blank. */
		public static DATA_POLICY getPolicyFromValue(String value) {
			if (value == null || value.isBlank()) {
				return SKIP;
			}
			try {
				return valueOf(value.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Unknown data policy '" + value + "', use SKIP, ABORT or OVERRIDE", e);
			}
		}
	}
}
