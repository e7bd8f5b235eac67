package com.melnodor.liveview.server.persistence.notifications;

import com.melnodor.liveview.server.dtmmarket.TransientPanicable;

/** One node's receiver of the store notifications that other nodes send. */
public class PersistentStoreNotificationProvider extends TransientPanicable
{
	/** The node's name. */
	public String name;
	private final transient NotificationListener listener;

	public PersistentStoreNotificationProvider(String name, NotificationListener listener)
	{
		this.name = name;
		this.listener = listener;
	}

	/** Delivers the notification to the node's listener. */
	public void notify(Notification notification)
	{
		listener.onNotification(notification);
	}
}
