package com.melnodor.liveview.server.persistence;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ImportedBaseModel;
import com.melnodor.liveview.server.persistence.notifications.Notification;
import com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationService;

import java.util.List;
import java.util.Set;

/**
 * Store of the models of one resource type, kept whole rather than in table columns. Its imports
 * are sent to the other nodes through the cluster-wide notification service.
 */
public abstract class NonSchemaBasedPersistenceStore
{
	protected final ResourceType type;
	private final boolean activateOnImport;

	public NonSchemaBasedPersistenceStore(ResourceType type)
	{
		this(type, false);
	}

	/** With activateOnImport, imported resources are activated on this server after a successful import. */
	public NonSchemaBasedPersistenceStore(ResourceType type, boolean activateOnImport)
	{
		this.type = type;
		this.activateOnImport = activateOnImport;
		// with DTM on, the service gives this node the provider that the other nodes send to
		PersistentStoreNotificationService.getInstance();
	}

	protected boolean isActivateOnImport()
	{
		return activateOnImport;
	}

	/** Reports the models that an import added or replaced. */
	protected void handleFire(Set<ImportedBaseModel> imported)
	{
		imported.forEach(m -> PersistentStoreNotificationService.getInstance().notify(Notification.TYPE.IMPORT,
				type.getExportableName(), m.getNewBaseModel().getGuid()));
	}

	/** Every stored model of this type. */
	public abstract List<BaseModel> loadAll() throws LiveViewException;

	/** The model with this GUID, or null. */
	public abstract BaseModel loadById(String guid) throws LiveViewException;

	protected abstract BaseModel doCreate(BaseModel data) throws LiveViewException;

	protected abstract BaseModel doSave(BaseModel data) throws LiveViewException;

	protected abstract void doDelete(String guid) throws LiveViewException;

	protected abstract void doDelete(long id) throws LiveViewException;

	/** Imports the models as one unit under the policy for models whose GUID is already stored. */
	public abstract DataStatus importdata(List<BaseModel> dataToImport, ServerUtilityDataProvider.DATA_POLICY policy);

	public abstract void start() throws LiveViewException;

	public abstract void stop() throws LiveViewException;
}
