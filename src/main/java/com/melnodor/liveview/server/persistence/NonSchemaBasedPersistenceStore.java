package com.melnodor.liveview.server.persistence;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ImportedBaseModel;
import com.melnodor.liveview.server.persistence.notifications.Notification;
import com.melnodor.liveview.server.persistence.notifications.NotificationListener;
import com.melnodor.liveview.server.persistence.notifications.PersistentStoreNotificationService;
import com.melnodor.liveview.server.util.Dtm;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Store of the models of one resource type, kept whole rather than in table columns. Each change
 * (create, save, delete, import) goes to this store's listeners and to the other nodes, whose
 * changes come back to the listeners through the cluster-wide notification service.
 */
public abstract class NonSchemaBasedPersistenceStore
{
	protected final ResourceType type;
	private final boolean activateOnImport;
	private final List<NotificationListener> listeners = new CopyOnWriteArrayList<>();

	public NonSchemaBasedPersistenceStore(ResourceType type)
	{
		this(type, false);
	}

	/** With activateOnImport, imported resources are activated on this server after a successful import. */
	public NonSchemaBasedPersistenceStore(ResourceType type, boolean activateOnImport)
	{
		this.type = type;
		this.activateOnImport = activateOnImport;
		PersistentStoreNotificationService.getInstance().addNotificationListener(type.getExportableName(), this::fire);
	}

	public ResourceType getType()
	{
		return type;
	}

	protected boolean isActivateOnImport()
	{
		return activateOnImport;
	}

	public void addListener(NotificationListener listener)
	{
		listeners.add(listener);
	}

	/** Creates the model (a blank GUID gets a new one); null when the creation rolled back. */
	public BaseModel create(BaseModel data) throws LiveViewException
	{
		data.setType(type);
		BaseModel created = doCreate(data);
		if (created != null) {
			changed(Notification.TYPE.CREATE, created.getGuid());
		}
		return created;
	}

	/** Replaces the stored model of the same GUID; null when there is none. */
	public BaseModel save(BaseModel data) throws LiveViewException
	{
		data.setType(type);
		BaseModel saved = doSave(data);
		if (saved != null) {
			changed(Notification.TYPE.SAVE, saved.getGuid());
		}
		return saved;
	}

	/** False when no model has this GUID. */
	public boolean delete(String guid) throws LiveViewException
	{
		if (loadById(guid) == null) {
			return false;
		}
		doDelete(guid);
		changed(Notification.TYPE.DELETE, guid);
		return true;
	}

	/** Reports the models that an import added or replaced. */
	protected void handleFire(Set<ImportedBaseModel> imported)
	{
		imported.forEach(m -> changed(Notification.TYPE.IMPORT, m.getNewBaseModel().getGuid()));
	}

	private void changed(Notification.TYPE change, String guid)
	{
		fire(new Notification(Dtm.getNodeName().orElse(null), change, type.getExportableName(), guid));
		PersistentStoreNotificationService.getInstance().notify(change, type.getExportableName(), guid);
	}

	private void fire(Notification notification)
	{
		listeners.forEach(l -> l.onNotification(notification));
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
