package com.melnodor.liveview.server.persistence.model;

/** A model that an import added, or that replaced an older one. */
public class ImportedBaseModel
{
	public enum STATE { ADD, UPDATE }

	private final BaseModel newBaseModel;

	/** DTMPersistentStore passes the replaced model (null for an added one) and the state; only the new model is read. */
	public ImportedBaseModel(BaseModel oldBaseModel, BaseModel newBaseModel, STATE state)
	{
		this.newBaseModel = newBaseModel;
	}

	public BaseModel getNewBaseModel()
	{
		return newBaseModel;
	}
}
