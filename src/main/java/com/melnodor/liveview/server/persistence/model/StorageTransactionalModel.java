package com.melnodor.liveview.server.persistence.model;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;

import java.util.UUID;

/** Managed holder of one model, keyed "ById" on its GUID. */
@Key(name = "ById")
public class StorageTransactionalModel extends ManagedObject
{
	public String id;
	public BaseModel baseModel;

	/** A model without a GUID is given a new one. */
	public StorageTransactionalModel(BaseModel baseModel)
	{
		if (baseModel.getGuid() == null || baseModel.getGuid().trim().isEmpty()) {
			baseModel.setGuid(UUID.randomUUID().toString());
		}
		this.id = baseModel.getGuid();
		this.baseModel = baseModel;
	}
}
