package com.melnodor.liveview.server.dtmmarket;

/**
 * 
 * This interface is used for marking classes which can be circulated into the
 * TIBCO DTM Service Discovery layer.
 * 
 *
 */
public interface ServiceRecord<T extends ServiceRecord<T>> {
	/**
	 * Returns the helper that publishes and decodes records of this type.
	 */
	ServiceRecordHelper<T> getSrHelper();

}
