/*
 * Lists the two stored resource types. Each has the top-level key its models are exported under
 * and the class PersistentStoreFactory reads each array element into.
 */
package com.melnodor.liveview.server.persistence.ldm;

import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;

/** The metadata resources that this server stores. */
public enum LDMResources implements ResourceType
{
	/**
	 * LDMPersistentStore compares against this constant to pick AlertEntity and to activate
	 * imported alerts.
	 */
	ALERT("alerts", Alert.class),
	/**
	 * Workspaces read into plain BaseModel, so every member beyond the common ones ends up in its
	 * properties map.
	 */
	WORKSPACE("workspaces", BaseModel.class);

	private final String exportableName;
	private final Class<? extends BaseModel> modelClass;

	private LDMResources(String exportableName, Class<? extends BaseModel> modelClass)
	{
		this.exportableName = exportableName;
		this.modelClass = modelClass;
	}

	@Override
	public String getExportableName()
	{
		return exportableName;
	}

	@Override
	public Class<? extends BaseModel> getModelClass()
	{
		return modelClass;
	}
}
