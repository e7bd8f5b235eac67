/*
 * Binds the common fields of a stored resource for Jackson. Any other JSON member goes through the
 * any-setter into a map and comes back out through the any-getter, so a model that is read and
 * then exported keeps members the class does not declare.
 */
package com.melnodor.liveview.server.persistence.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnodor.liveview.server.persistence.ResourceType;

import java.util.LinkedHashMap;
import java.util.Map;

/** One stored metadata resource. JSON members other than the common ones are kept as they came. */
public class BaseModel
{
	private Long id;
	/**
	 * StorageTransactionalModel gives a model with a null or blank GUID a random UUID and uses the
	 * GUID as its key.
	 */
	private String guid;
	private String name;
	private Long createdDate;
	private Long modifiedDate;
	private ResourceType type;
	/**
	 * A LinkedHashMap keeps the extra members in the order they were read, so a re-export writes
	 * them in that same order.
	 */
	private final Map<String, Object> properties = new LinkedHashMap<>();

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Long getCreatedDate()
	{
		return createdDate;
	}

	public void setCreatedDate(Long createdDate)
	{
		this.createdDate = createdDate;
	}

	public Long getModifiedDate()
	{
		return modifiedDate;
	}

	public void setModifiedDate(Long modifiedDate)
	{
		this.modifiedDate = modifiedDate;
	}

	/** The type is not part of the JSON: the top-level key of an export names it. */
	@JsonIgnore
	public ResourceType getType()
	{
		return type;
	}

	@JsonIgnore
	public void setType(ResourceType type)
	{
		this.type = type;
	}

	@JsonAnyGetter
	public Map<String, Object> getProperties()
	{
		return properties;
	}

	@JsonAnySetter
	public void setProperty(String key, Object value)
	{
		properties.put(key, value);
	}

	@Override
	public String toString()
	{
		// type stays null until PersistentStoreFactory sets it after reading, so a freshly read
		// model prints null in its place.
		return String.format("%s '%s' (%s)", type, name, guid);
	}
}
