package com.melnodor.liveview.server.persistence.notifications;

/** A change to one stored resource, as a node tells the others. */
public class Notification
{
	public enum TYPE { IMPORT }

	private final String originNode;
	private final TYPE type;
	private final String resourceType;
	private final String resourceId;

	public Notification(String originNode, TYPE type, String resourceType, String resourceId)
	{
		this.originNode = originNode;
		this.type = type;
		this.resourceType = resourceType;
		this.resourceId = resourceId;
	}

	/** The exportable name of the resource type. */
	public String getResourceType()
	{
		return resourceType;
	}

	@Override
	public String toString()
	{
		return String.format("%s of %s '%s' from node '%s'", type, resourceType, resourceId, originNode);
	}
}
