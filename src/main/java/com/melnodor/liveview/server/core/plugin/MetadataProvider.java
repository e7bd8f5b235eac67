package com.melnodor.liveview.server.core.plugin;

import com.melnodor.liveview.client.LiveViewException;

/**
 * Supplies the metadata JSON imported into an empty metadata store.
 */
public interface MetadataProvider {
	/** Returns the metadata JSON, or an empty string when there is none. */
	String getMetadata() throws LiveViewException;
}
