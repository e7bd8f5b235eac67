package com.melnodor.liveview.server.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.model.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Makes and keeps one store per resource type, and moves their models to and from JSON arrays. */
public abstract class PersistentStoreFactory
{
	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<ResourceType, NonSchemaBasedPersistenceStore> stores = new HashMap<>();

	protected abstract NonSchemaBasedPersistenceStore createStore(ResourceType type) throws LiveViewException;

	/** The started store of this type, made on first use. */
	public synchronized NonSchemaBasedPersistenceStore getStore(ResourceType type) throws LiveViewException
	{
		NonSchemaBasedPersistenceStore store = stores.get(type);
		if (store == null) {
			store = createStore(type);
			store.start();
			stores.put(type, store);
		}
		return store;
	}

	public synchronized void stop() throws LiveViewException
	{
		for (NonSchemaBasedPersistenceStore store : stores.values()) {
			store.stop();
		}
	}

	/** Each type's models as a JSON array. */
	public Map<ResourceType, JsonNode> exportMetaData(Set<ResourceType> types) throws LiveViewException
	{
		Map<ResourceType, JsonNode> out = new HashMap<>();
		for (ResourceType type : types) {
			out.put(type, mapper.valueToTree(getStore(type).loadAll()));
		}
		return out;
	}

	/** Imports each type's JSON array into its store; data that is not an array of models gets an ERROR status. */
	public Map<ResourceType, DataStatus> importMetaData(Map<ResourceType, JsonNode> data, ServerUtilityDataProvider.DATA_POLICY policy) throws LiveViewException
	{
		Map<ResourceType, DataStatus> out = new HashMap<>();
		for (Map.Entry<ResourceType, JsonNode> e : data.entrySet()) {
			ResourceType type = e.getKey();
			if (!e.getValue().isArray()) {
				out.put(type, DataStatus.INSTANCE(DataStatus.STATUS.ERROR, String.format("Data for '%s' is not a JSON array", type.getExportableName())));
				continue;
			}
			List<BaseModel> models = new ArrayList<>();
			try {
				for (JsonNode node : e.getValue()) {
					BaseModel model = mapper.treeToValue(node, type.getModelClass());
					model.setType(type);
					models.add(model);
				}
			} catch (JsonProcessingException ex) {
				out.put(type, DataStatus.INSTANCE(DataStatus.STATUS.ERROR, String.format("Data for '%s' is not valid: %s", type.getExportableName(), ex.getOriginalMessage())));
				continue;
			}
			out.put(type, getStore(type).importdata(models, policy));
		}
		return out;
	}
}
