package com.melnodor.liveview.server.persistence.notifications;

/** Receives store change notifications. */
public interface NotificationListener
{
	void onNotification(Notification notification);
}
