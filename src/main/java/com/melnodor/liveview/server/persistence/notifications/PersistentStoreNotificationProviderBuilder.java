package com.melnodor.liveview.server.persistence.notifications;

import com.melnodor.liveview.server.dtmmarket.LDMServer;

/** Builds this node's notification provider, the one that never receives this node's own notifications. */
public class PersistentStoreNotificationProviderBuilder implements LDMServer.ProviderBuilder<PersistentStoreNotificationProvider>
{
	private static volatile PersistentStoreNotificationProvider provider;
	private final NotificationListener listener;

	public PersistentStoreNotificationProviderBuilder(NotificationListener listener)
	{
		this.listener = listener;
	}

	/** This node's provider; null before one is built. */
	public static PersistentStoreNotificationProvider getProvider()
	{
		return provider;
	}

	@Override
	public PersistentStoreNotificationProvider build(LDMServer market)
	{
		provider = new PersistentStoreNotificationProvider(market.ownerNode, listener);
		return provider;
	}

	@Override
	public Class<PersistentStoreNotificationProvider> getExtender()
	{
		return PersistentStoreNotificationProvider.class;
	}
}
