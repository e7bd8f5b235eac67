/*
 * Relays change notifications for persisted resources between cluster nodes through the DTM
 * market, and only does so when Dtm is enabled. A lazily created singleton registers a provider
 * whose callback looks up the listener stored for the notification's resource type and hands the
 * notification to it. Stores add or remove those listeners by resource type. Calls to notify build
 * a Notification tagged with this node's name and send it to each registered provider except the
 * one returned by PersistentStoreNotificationProviderBuilder.getProvider(). When Dtm is disabled,
 * construction only logs a warning and notify sends nothing.
 */
package com.melnodor.liveview.server.persistence.notifications;

import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.LiveSet;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PersistentStoreNotificationService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PersistentStoreNotificationService.class);
    private static PersistentStoreNotificationService instance = null;
    /**
     * Keyed by resource type, so each type holds at most one listener; the provider callback reads
     * this map and the add and remove methods write it.
     */
    private Map<String, NotificationListener> listeners = new HashMap<>();

    /**
     * Synchronized so that concurrent first calls create a single instance and the provider
     * registration in the constructor runs only once.
     */
    public static final synchronized PersistentStoreNotificationService getInstance()
    {
        if(instance == null)
        {
            instance = new PersistentStoreNotificationService();
        }
        return instance;
    }

    private PersistentStoreNotificationService()
    {
        if(Dtm.isEnabled())
        {
            DTMarket dtMarket = DTMarket.getInstance();

            dtMarket.informProvider(PersistentStoreNotificationProvider.class);

            PersistentStoreNotificationProviderBuilder pStoreNotificationProviderBuilder =
                    new PersistentStoreNotificationProviderBuilder(
                            new NotificationListener()
                            {
                                @Override
                                public void onNotification(Notification notification)
                                {
                                    LOGGER.trace("Received {}",notification);

                                    // Routing uses only the notification's resource type; a
                                    // notification for a type with no listener is logged at trace
                                    // level and then dropped.
                                    NotificationListener notificationListener =
                                            listeners.get(notification.getResourceType());

                                    if(notificationListener != null)
                                    {
                                        //notify interested stores
                                        notificationListener.onNotification(notification);
                                    }
                                }
                            });

            dtMarket.addProvider(pStoreNotificationProviderBuilder);

            LOGGER.info("Cluster wide notifications enabled");
        }
        else
        {
            LOGGER.warn("Cluster wide notifications disabled");
        }

    }

    /**
     * A later call for the same resource type replaces the listener registered earlier.
     */
    public void addNotificationListener(final String resourceType,NotificationListener listener)
    {
        listeners.put(resourceType, listener);
    }

    public void removeNotificationListener(final String resourceType)
    {
        listeners.remove(resourceType);
    }

    /**
     * With Dtm disabled this returns without building or sending anything; otherwise the lookup
     * and sending run inside Dtm.run.
     */
    public void notify(Notification.TYPE type,final String resourceType,final String resourceId)
    {
        if(Dtm.isEnabled())
        {
            Dtm.run( ()-> {
                DTMarket dtMarket = DTMarket.getInstance();
                String nodeName = dtMarket.getOurLdm().nodeName;
                LiveSet<PersistentStoreNotificationProvider> dtmLVWebNodes =
                        dtMarket.getProviders(PersistentStoreNotificationProvider.class);

                Notification notification =
                        new Notification(nodeName, type, resourceType, resourceId);

                //notify others
                dtmLVWebNodes.stream()
                        .filter(node -> !node.equals(PersistentStoreNotificationProviderBuilder.getProvider()))
                        .forEach(node -> {
                            LOGGER.trace("Sending {} to {}",notification,node.name);
                            node.notify(notification);
                        });
            });
        }
    }
}
