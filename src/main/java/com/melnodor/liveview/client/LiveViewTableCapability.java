package com.melnodor.liveview.client;

/**
 * What a table supports.
 */
public enum LiveViewTableCapability {
	QUERY,
	PUBLISH,
	DELETE,
	/** Other servers may serve the table through this server's engine. */
	CAN_BE_EXTERNALLY_HOSTED,
	ALERT_RULES
}
