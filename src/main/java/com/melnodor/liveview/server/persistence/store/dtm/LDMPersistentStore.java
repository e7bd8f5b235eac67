package com.melnodor.liveview.server.persistence.store.dtm;

import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.StorageTransactionalModel;

import java.util.List;

/** DTM store of one LDMResources type; each type keeps its models in its own managed class. Imported alerts are activated. */
public class LDMPersistentStore extends DTMPersistentStore
{
	public static class AlertEntity extends StorageTransactionalModel
	{
		public AlertEntity(BaseModel baseModel)
		{
			super(baseModel);
		}
	}

	public static class WorkspaceEntity extends StorageTransactionalModel
	{
		public WorkspaceEntity(BaseModel baseModel)
		{
			super(baseModel);
		}
	}

	public LDMPersistentStore(LDMResources type)
	{
		super(type, type == LDMResources.ALERT);
		managedEntityClazz = type == LDMResources.ALERT ? AlertEntity.class : WorkspaceEntity.class;
	}

	@Override
	public List<BaseModel> loadAll()
	{
		return searchAll(managedEntityClazz, preferredQueryScopeInTransaction());
	}
}
