package com.melnodor.liveview.server.dtmmarket;

import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Publish;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * 
 * This interface is used for defining first-class objects which can be
 * serialized & deserialized for Service Discovery. IDs and field mapping are
 * all handled internally here.
 * 
 *
 * @param <T>
 */
public interface ServiceRecordHelper<T extends ServiceRecord<T>> {
	/**
	 * What is published is up to each helper.
	 */
	void serialize(Publish publish, T srv) throws DiscoveryException;

	/**
	 * Empty when the service is of another type.
	 */
	Optional<T> deserialize(IService service);

	String getType();
	/**
	 * Futures are keyed as each helper chooses.
	 */
	CompletableFuture<T> getByKey(String key);
}
