/*
 * Publishes the catalog of tables as system-table rows and keeps an in-memory map from table id to
 * CatalogedTable in step with insert, update and delete. map flattens each table into one tuple,
 * including its schema as XML and its semantic interpretations as a JSON array. Row scans skip
 * tables that an authenticated caller may not list. For tables backed by a ReliableTable, it adds
 * a publisher listener when asked and removes it when the table is deleted. Metrics are registered
 * on insert and unregistered on delete.
 */
package com.melnodor.liveview.server.table.system;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewPermission;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.server.event.publisher.listener.PubListenerForSysTable;
import com.melnodor.liveview.server.metrics.LVMetrics;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.ReliableTable;
import com.melnodor.liveview.server.table.publisher.TabPubNullNamedUnRealForSysTable;
import com.melnodor.liveview.server.util.SemanticInterpretationList;
import com.melnodor.liveview.util.EnumUtil;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Xml;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public final class TablesTable extends AbstractObjectTable<CatalogedTable> {

    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Mirror of the stored rows by natural key; because it is a concurrent map, the unsynchronized
     * getters can read it while mutators run.
     */
    private Map<String, CatalogedTable> tableMap = new ConcurrentHashMap<>();
    /**
     * Listener contexts keyed by the CatalogedTable object itself, so a lookup relies on that
     * class's equals and hashCode.
     */
    private Map<CatalogedTable, SysListenerContext> map_table_statListener = new ConcurrentHashMap<>();
    private static final Logger LOG = LoggerFactory.getLogger(TablesTable.class);


    /**
     * Read once when the instance is constructed.
     */
    private final boolean inlinePublishUpdate = LiveViewProperties.Server.PUB_SYS_TABLE_PUBLISHSN_UPDATE_INLINE;

	public TablesTable() {
		super(com.melnodor.liveview.server.systemtables.TablesTable.getSchema(), "LVTables");
		setDescription("Information about Tables including description, capabilities, and table space");
		setShortDescription("Table information");
	}

	@Override
	protected String getNaturalKey(CatalogedTable value) {
		return value.getId();
	}

	@Override
	protected void map(int offset, Tuple tuple, CatalogedTable value) {
		try {
			tuple.setString(offset++, value.getId());
			tuple.setString(offset++, value.getGroup());
			tuple.setString(offset++, value.getShortDescription());
			tuple.setString(offset++, value.getDescription());
			tuple.setString(offset++, value.getTableSpaceRef());
			// When capabilities are null the slot is left unset, but the offset still advances so
			// the later columns stay in place.
			if (value.getCapabilities() != null) {
				tuple.setString(offset, EnumUtil.toReadableString(value.getCapabilities()));
			}
			offset++;
			tuple.setString(offset++, value.getQueryLanguagesAsString());
			tuple.setBoolean(offset++, value.getStatus() == Table.TableStatus.ENABLED);

			// The schema is serialized into XML text for storage in a single string column.
			Document xml = value.getSchema(true).as_xml();
			String schemaXml = Xml.serialize(xml, true);
			tuple.setString(offset++, schemaXml);

			tuple.setString(offset++, value.getKeyFieldsCSV());
			tuple.setString(offset++, value.getRequiredClientCapabilitiesCSV());
			tuple.setString(offset++, value.getIndices());
			tuple.setString(offset++, value.getStatus().name());
			tuple.setString(offset++, value.getStatusMessage());
			tuple.setBoolean(offset++, value.isSystemTable());
			tuple.setTimestamp(offset++, value.getCreateTime());
			tuple.setString(offset++, value.getPredicateFilter());
			tuple.setInt(offset++, value.getNumServers());
			tuple.setInt(offset++, value.getRejectedServers());
			// Example: a map with one entry for field "price" becomes a one-element array whose
			// object holds "fieldName" "price" and that entry's list text. A null map stores null,
			// while an empty map stores "[]".
			ArrayNode arrNode = mapper.createArrayNode();
			Map<String, SemanticInterpretationList> semanticInterpretationMap = value.getSemanticInterpretationMap();
			if (semanticInterpretationMap != null) {
				for (Map.Entry<String, SemanticInterpretationList> entry : semanticInterpretationMap
						.entrySet()) {
					ObjectNode obj = mapper.createObjectNode();
					obj.put("fieldName", entry.getKey());
					obj.put("semanticInterpretation", entry.getValue().toString());
					arrNode.add(obj);
	
				}
				tuple.setString(offset++, mapper.writeValueAsString(arrNode));
			} else {
				tuple.setString(offset++, null);
			}
		} catch (Exception e) {
			// Any failure, including JSON or XML serialization, is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public Collection<CatalogedTable> getTables() {
		// Returns the live values view of the concurrent map, not a copy.
		return tableMap.values();
	}

	@Override
	public synchronized void delete(CatalogedTable value) {
		// The row is removed first, then the map entry, then any listener for the table.
		super.delete(value);
		tableMap.remove(getNaturalKey(value));
		removeListenerToUpdateSysTables(value);
	}

	@Override
	public synchronized void insert(CatalogedTable value) {
		super.insert(value);
		tableMap.put(getNaturalKey(value), value);
	}

	@Override
	public synchronized void update(CatalogedTable value) {
		// Keeps the original creation time, so the table must already have been inserted; if it is
		// absent, existing is null and this line throws.
		CatalogedTable existing = tableMap.get(getNaturalKey(value));
		value.setCreateTime(existing.getCreateTime());
		super.update(value);
		tableMap.put(getNaturalKey(value), value);
	}

	public Map<String, CatalogedTable> getTableMap() {
		return tableMap;
	}

	public CatalogedTable get(String id) {
		return tableMap.get(id);
	}

	@Override
	public String getNaturalKeyField() {
		// Tables are keyed by the single field "Name".
		return "Name";
	}

	@Override
	protected void actOnEach(Actor actor) throws Exception {
		// The subject is captured once, before the scan starts.
		Subject s = SecurityUtils.getSubject();
		// A row is hidden, by returning false without calling the actor, only when the subject is
		// authenticated and lacks the permission built from Type.TABLE, Action.LIST and the string
		// in tuple position 1. Subjects that are not authenticated see every row.
		super.actOnEach((internalKey, tuple) -> (s.isAuthenticated() && !s.isPermitted(String.format("%s:%s:%s", LiveViewPermission.Type.TABLE, LiveViewPermission.Action.LIST, tuple.getString(1)))) ? false : actor.act(internalKey, tuple));
	}
	
	public void addListenerToUpdateSysTables(CatalogedTable catTable) {
		// A table that already has a context is left as it is.
		if (map_table_statListener.get(catTable) != null)
			return;
    	
		com.melnodor.liveview.server.table.Table runTimeTable = catTable.getRuntimeTable();
		// Only tables backed by a ReliableTable get a listener; all other tables are ignored.
		if (runTimeTable instanceof ReliableTable) {
			// With inline publish updates enabled, tables that isPersisted rejects are skipped.
			if (inlinePublishUpdate && !isPersisted(catTable))
				return;
			SysListenerContext lisContext = map_table_statListener.get(catTable);
			if (lisContext != null && lisContext.activated)
				return;
			
			ReliableTable reliable = (ReliableTable) runTimeTable;
			try {
				if (lisContext == null) {
					// The placeholder publisher, named after the reliable table, is paired with
					// the listener. Both are kept in the context because removeListener needs the
					// same pair.
					TabPubNullNamedUnRealForSysTable placeHolder = new TabPubNullNamedUnRealForSysTable(reliable.getName());
					PubListenerForSysTable pubListenerForSysTabUpdate = new PubListenerForSysTable(catTable, reliable);

					reliable.addListener(placeHolder, pubListenerForSysTabUpdate);
					LOG.debug("Sys. table listener: {} added", pubListenerForSysTabUpdate.getListenerIdentifier());
					map_table_statListener.put(catTable, new SysListenerContext(placeHolder, pubListenerForSysTabUpdate, true));

				} else { //it was already added, reactivate again
					lisContext.activated = true;
					reliable.addListener(lisContext.tabPub, lisContext.pubListener);
				}
			} catch (LiveViewException e) {
				// Because the context is stored only after addListener succeeds, a failed add
				// leaves no entry and a later call tries again.
				LOG.warn("Publisher listener to update table '{}' failed",catTable.getId());
			}

		}
	}
    
    public void removeListenerToUpdateSysTables(CatalogedTable catTable) {
    	// For a table that is not reliable, nothing is done.
    	if (catTable.getRuntimeTable() instanceof ReliableTable) {
    		SysListenerContext sysListenerContext = map_table_statListener.get(catTable);
    		if (sysListenerContext != null) {
    			try {
					((ReliableTable)catTable.getRuntimeTable()).removeListener(sysListenerContext.tabPub, sysListenerContext.pubListener);
					// The context is dropped only after removeListener succeeds; if removal fails,
					// the context stays.
					map_table_statListener.remove(catTable);
				} catch (LiveViewException e) {
					LOG.warn(String.format("Exception while removing listener context for %s", catTable.getId()), e);
				}
    		}
    	}
    }
    private boolean isPersisted(CatalogedTable catTable) {
		//TODO:  check if table is persisted
    	return true;
	}
    

	
	/**
	 * Holds the publisher and listener pair added for one table, along with whether that pair is
	 * active.
	 */
	class SysListenerContext{
		TabPubNullNamedUnRealForSysTable tabPub;
		PubListenerForSysTable pubListener;
		boolean activated = false;
		public SysListenerContext(TabPubNullNamedUnRealForSysTable tabPub,
				PubListenerForSysTable pubListener, boolean activate) {
			this.tabPub = tabPub;
			this.pubListener = pubListener;
			this.activated = activate;
		}
		public void switchActivation(boolean bool){
			activated = bool;
		}
	}
    
	@Override
	protected void updateMetrics(CatalogedTable value, callerMethod caller) {
		// Does nothing when the metrics singleton is not available.
		LVMetrics metrics = LVMetrics.getInstance();
		if (metrics == null) return;
		
		// Updates leave the metrics unchanged.
		switch (caller) {
		case INSERT:
			metrics.doMetricRegistration(value.getId());
			break;
		case DELETE:
			metrics.doMetricUnregistration(value.getId());
			break;
		default:
			//Do nothing
		}
	}
}
