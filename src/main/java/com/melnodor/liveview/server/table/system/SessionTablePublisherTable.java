/*
 * Presents each session table publisher as a row, and keeps a concurrent map by numeric id for
 * lookups by table and for bulk status updates. Inserting a publisher, unless skipAudit is set,
 * registers a system table update listener for its table through the catalog's TablesTable.
 * Deleting the last publisher of a table removes that listener. The catalog and TablesTable are
 * fetched from SpringUtil on first use and cached. A property read once at construction chooses
 * where the published sequence column comes from.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.AbstractCatalog;
import com.melnodor.liveview.server.core.Catalog;
import com.melnodor.liveview.server.core.session.AbstractSessionTablePublisher;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains a record for each Session Publisher in use across all Sessions.
 */
public final class SessionTablePublisherTable extends AbstractObjectTable<AbstractSessionTablePublisher> 
{
    
    /**
     * Keyed by the Long id, while getNaturalKey gives the same id as a string.
     */
    Map<Long,AbstractSessionTablePublisher> map;
    /**
     * Read once in the constructor, so later changes to the property do not affect this table.
     */
    private final boolean inlinePublishUpdate;
    private Catalog catalogRef;
    private TablesTable tableTable;
    private Logger logger;
    
    public SessionTablePublisherTable() 
    {
        super(com.melnodor.liveview.server.systemtables.SessionTablePublisherTable.getSchema(), "LVSessionPublishers");
        map = new ConcurrentHashMap<Long,AbstractSessionTablePublisher>();
        inlinePublishUpdate = LiveViewProperties.Server.PUB_SYS_TABLE_PUBLISHSN_UPDATE_INLINE;
        logger = LoggerFactory.getLogger(SessionTablePublisherTable.class);

        setDescription("Session Publisher information including table and performance information");
        setShortDescription("Session Publisher information");
    }

    @Override
    protected String getNaturalKey(AbstractSessionTablePublisher t) 
    {    
        return String.valueOf(t.getId());
    }

    @Override
    protected void map(int offset, Tuple tuple, AbstractSessionTablePublisher t) 
    {
        try 
        { 
            tuple.setLong(offset++, t.getId());
            tuple.setString(offset++, t.getSession().getId());
            tuple.setString(offset++, t.getSession().getSessionInfo().getPrincipalName());
            // A null client info is written as an empty string.
            tuple.setString(offset++, (t.getSession().getClientInfo() == null ? "" : t.getSession().getClientInfo()));            
            tuple.setString(offset++, t.getTable());
            tuple.setString(offset++, t.getPublisher().getName());
            
            Long pubVal = null;
            // With inline updates the value comes from the publisher's last published id;
            // otherwise it comes from the session publisher's own getLastPubSN.
            if (inlinePublishUpdate)
                pubVal = t.getPublisher().getLastPublishedId();
            else
                pubVal = t.getLastPubSN();
            
            // A null value only advances offset, which leaves the field unset while later columns
            // keep their positions.
            if (pubVal == null)
            	offset++;
            else
            	tuple.setLong(offset++, pubVal);
            
            Long lastPerSN = t.getLastPerSN();
            if (lastPerSN == null)
            	offset++;
            else
            	tuple.setLong(offset++, lastPerSN);
            
            tuple.setLong(offset++, t.getTotalPublished());
            // These two timestamps are set by schema field rather than by index, and getCreated
            // and getLastPublishTime are treated as epoch milliseconds.
            tuple.setTimestamp(tuple.getSchema().getField(offset++), Timestamp.msecs(0, t.getCreated()));
            tuple.setTimestamp(tuple.getSchema().getField(offset++), Timestamp.msecs(0, t.getLastPublishTime()));

            // Deriving the rate of publishes only for the up-time of the publisher which should suffice as rough estimate
            long diff = (System.currentTimeMillis() - t.getCreated()) / 1000;
            // The rate is total publishes divided by whole seconds since creation; for example,
            // 600 over 120 s gives 5, and 5 over 2 s gives 2.5. Under one second it writes 0,
            // avoiding division by zero.
            if (diff > 0)
                tuple.setDouble(offset++,  ((double) t.getTotalPublished() / diff));
            else
                tuple.setDouble(offset++, 0);            
        } catch (Throwable e) 
        {
            // Every Throwable, errors included, is wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public String getNaturalKeyField() 
    {
        return "PID";
    }
    
    @Override
    public synchronized void delete(AbstractSessionTablePublisher val) 
    {
        super.delete(val);
        map.remove(val.getId());
        // The audit runs after removal from the map, so its check for remaining publishers on the
        // table does not count the one being deleted.
        auditSystemTableStateOnDelete(val);
    }
    
    @Override
    public synchronized void insert(AbstractSessionTablePublisher val) 
    {
        // The one-argument insert always runs the audit.
        insert(val, false);
    }
    
    /**
     * Passing skipAudit as true adds the row without registering the table listener.
     */
    public synchronized void insert(AbstractSessionTablePublisher val, boolean skipAudit) 
    {
        super.insert(val);
        map.put(val.getId(),  val);
        if (!skipAudit)
            auditSystemTableStateOnAdd(val);
    }

    @Override
    public synchronized void update(AbstractSessionTablePublisher val) 
    {
        super.update(val);
        map.put(val.getId(),  val);
    }
            
    /**
     * Updates the publisher status of every session publisher with the given name on the given table.
     * @param publisherName name of the publisher
     * @param catalogedTable table the publisher publishes to
     * @param lastPublishedSN last published sequence number
     * @param lastPersistedSN last persisted sequence number
     */
    public synchronized void update(String publisherName, CatalogedTable catalogedTable, Long lastPublishedSN, Long lastPersistedSN)
    {
        // Matches on publisher name and table id, both ignoring case; each match gets its status
        // updated and its row refreshed.
        map.values().stream()
                .filter(stp -> publisherName.equalsIgnoreCase(stp.getPublisher().getName()) && catalogedTable.getId().equalsIgnoreCase(stp.getTable()))
                .forEach(stp -> 
                {
                    stp.updatePublisherStatus(lastPublishedSN, lastPersistedSN);
                    // super.update is called instead of this.update, so the map is not written
                    // again while its values are being streamed.
                    super.update(stp);
                });
    }
    
    
    /**
     * Provides a subset of all Session Publishers in place, across all Sessions.
     * @param tableName table we want to get Session Publishers for
     * @return collection
     */
    public Collection<AbstractSessionTablePublisher> getPublishersForTable(String tableName) 
    {
        Collection<AbstractSessionTablePublisher> result = new ArrayList<AbstractSessionTablePublisher>();
        for (AbstractSessionTablePublisher pub : map.values()) 
        {
            // This comparison is case-sensitive, unlike the case-insensitive table match in the
            // bulk update.
            if (tableName.equals(pub.getTable())) 
            {
                result.add(pub);
            }
        }
        return result;
    }
    
    @Override
    protected void updateMetrics(AbstractSessionTablePublisher value, callerMethod caller) { /* nothing to update */ }

    private void auditSystemTableStateOnAdd(AbstractSessionTablePublisher publisher)
    {
        // Called only from synchronized methods, so the lazy lookup and caching run under this
        // table's lock; the cast requires the catalog to be an AbstractCatalog.
        if (catalogRef == null)
            catalogRef = SpringUtil.getLiveViewServer().getCatalog();
        if (tableTable == null)
            tableTable = ((AbstractCatalog)catalogRef).getTablesTable();
        
        try 
        {
            // A LiveViewException during lookup or registration is only logged as a warning; the
            // insert itself still stands.
            tableTable.addListenerToUpdateSysTables(catalogRef.getCatalogedTable(publisher.getTable()));
        } catch (LiveViewException e) 
        {
            logger.warn("Exception while adding call back system table listener to update publisher state for '{}'", publisher.getTable());
        }
    }
    
    private void auditSystemTableStateOnDelete(AbstractSessionTablePublisher publisher)
    {
        // Looks for any remaining publisher on the same table; the listener is removed only when
        // none is found.
        boolean pubsForTablePresent = map.values().stream().filter(ea -> publisher.getTable().equals(ea.getTable())).findAny().isPresent();
        if (!pubsForTablePresent)
        {
            // mean no publisher are left for the table and should be removed from system table update
            
            if (catalogRef == null)
                catalogRef = SpringUtil.getLiveViewServer().getCatalog();
            if (tableTable == null)
                tableTable = ((AbstractCatalog)catalogRef).getTablesTable();

            try 
            {
                // A failure here is logged with its exception, and the delete itself still stands.
                tableTable.removeListenerToUpdateSysTables(catalogRef.getCatalogedTable(publisher.getTable()));
            } catch (LiveViewException e) 
            {
                logger.warn("Exceptions while doing extra audits on publisher deletion", e);
            }
        }
    }
}
