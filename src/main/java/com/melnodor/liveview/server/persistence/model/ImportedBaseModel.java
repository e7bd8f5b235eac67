package com.melnodor.liveview.server.persistence.model;

/** A model that an import added, or that replaced an older one. */
public class ImportedBaseModel
{
	public enum STATE { ADD, UPDATE }

	private final BaseModel oldBaseModel;
	private final BaseModel newBaseModel;
	private final STATE state;

	public ImportedBaseModel(BaseModel oldBaseModel, BaseModel newBaseModel, STATE state)
	{
		this.oldBaseModel = oldBaseModel;
		this.newBaseModel = newBaseModel;
		this.state = state;
	}

	/** Null for an added model. */
	public BaseModel getOldBaseModel()
	{
		return oldBaseModel;
	}

	public BaseModel getNewBaseModel()
	{
		return newBaseModel;
	}

	public STATE getState()
	{
		return state;
	}
}
