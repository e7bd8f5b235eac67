/*
 * Gives PersistentStoreFactory an LDMPersistentStore for the type it asks for. The base class
 * starts that store and keeps it, so each type is created once.
 */
package com.melnodor.liveview.server.persistence.store.dtm;

import com.melnodor.liveview.server.persistence.NonSchemaBasedPersistenceStore;
import com.melnodor.liveview.server.persistence.PersistentStoreFactory;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;

/** Factory of the DTM stores of the LDMResources types. */
public class DTMPersistentStoreFactory extends PersistentStoreFactory
{
	@Override
	protected NonSchemaBasedPersistenceStore createStore(ResourceType type)
	{
		// The cast throws ClassCastException for any ResourceType that is not an LDMResources
		// constant.
		return new LDMPersistentStore((LDMResources) type);
	}
}
