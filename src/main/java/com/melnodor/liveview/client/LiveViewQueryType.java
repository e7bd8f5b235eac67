package com.melnodor.liveview.client;

/**
 * How a query delivers rows: the current rows once, later changes only, or both.
 */
public enum LiveViewQueryType {
	SNAPSHOT,
	CONTINUOUS,
	SNAPSHOT_AND_CONTINUOUS
}
