package com.melnodor.liveview.client;

/**
 * Capabilities a client announces when it connects.
 */
public enum LiveViewClientCapability {
	/** The client takes table schemas as XML with key fields instead of the field list. */
	FULL_SCHEMA
}
