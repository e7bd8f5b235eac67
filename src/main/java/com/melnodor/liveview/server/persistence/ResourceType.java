package com.melnodor.liveview.server.persistence;

import com.melnodor.liveview.server.persistence.model.BaseModel;

/** A kind of stored metadata: its name in exported JSON and the model class it is read into. */
public interface ResourceType
{
	String getExportableName();

	Class<? extends BaseModel> getModelClass();
}
