/*
 * Holds a table's catalog metadata in mutable fields, changed through setters that return the same
 * object so calls can be chained; only the id is fixed, and it alone drives equals, hashCode and
 * toString. setSchema keeps two schemas in step, the full one and a public copy without the
 * internal fields, and getSchema(boolean) picks between them. The second constructor derives a
 * filtered table from a parent: it copies the parent's settings, shares its runtime table and
 * semantic map, and combines the two predicate filters.
 */
package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.Table.TableStatus;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.server.query.QueryParser;
import com.melnodor.liveview.server.util.SemanticInterpretationList;
import com.melnodor.liveview.util.EnumUtil;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * The catalog entry of a table: its id, description, schema, capabilities and status, and the
 * runtime {@link Table} that serves it. Entries are equal when their ids are.
 */
public class CatalogedTable {
	private final String id;
	private String group;
	private String description;
	private String shortDescription;
	private String tableSpaceRef;
	/**
	 * Starts empty; the copy in the filtering constructor still works then, because EnumSet.copyOf
	 * on an EnumSet accepts an empty set.
	 */
	private EnumSet<LiveViewTableCapability> capabilities = EnumSet.noneOf(LiveViewTableCapability.class);
	/**
	 * A mutable list, so each entry gets its own list with the single default language.
	 */
	private List<String> queryLanguages = new ArrayList<>(List.of("LiveView"));
	private TableStatus status = TableStatus.ENABLED;
	private String statusMessage;
	private Schema schema;
	/**
	 * Built only by setSchema; until then both schemas are null and getSchema returns null either
	 * way.
	 */
	private Schema publicSchema;
	private List<String> keyFields = new ArrayList<>();
	private String indices;
	private boolean systemTable;
	/**
	 * Taken when the object is built; the filtering constructor does not copy it, so a derived
	 * table gets its own creation time.
	 */
	private Timestamp createTime = Timestamp.now();
	/**
	 * Only the filtering constructor sets this; entries made by the id-only constructor keep null,
	 * meaning no filter.
	 */
	private String predicateFilter;
	private int numServers = 1;
	private int rejectedServers;
	private Map<String, SemanticInterpretationList> semanticInterpretationMap;
	private Table runtimeTable;

	public CatalogedTable(String id) {
		this.id = id;
	}

	/**
	 * A table that shows the rows of another table that match a predicate.
	 * @param parent the table filtered
	 * @param predicateFilter the predicate every query of this table gets
	 * @param name the id of this table
	 */
	public CatalogedTable(CatalogedTable parent, String predicateFilter, String name) {
		// Runs the field initializers first; every line below then overwrites a default with the
		// parent's value.
		this(name);
		group = parent.group;
		description = parent.description;
		shortDescription = parent.shortDescription;
		tableSpaceRef = parent.tableSpaceRef;
		capabilities = EnumSet.copyOf(parent.capabilities);
		queryLanguages = new ArrayList<>(parent.queryLanguages);
		status = parent.status;
		statusMessage = parent.statusMessage;
		// Rebuilds the public schema instead of copying it, so the parent must already have a
		// schema, since setSchema reads its fields.
		setSchema(parent.schema);
		keyFields = new ArrayList<>(parent.keyFields);
		indices = parent.indices;
		systemTable = parent.systemTable;
		numServers = parent.numServers;
		rejectedServers = parent.rejectedServers;
		// Shared, not copied: later changes to the map show through both tables, and both use the
		// same runtime Table.
		semanticInterpretationMap = parent.semanticInterpretationMap;
		runtimeTable = parent.runtimeTable;
		// A filter on an already filtered table keeps the parent's predicate as well as its own.
		this.predicateFilter = QueryParser.and(parent.predicateFilter, predicateFilter);
	}

	public String getId() {
		return id;
	}

	public String getGroup() {
		return group;
	}

	public CatalogedTable setGroup(String group) {
		this.group = group;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public CatalogedTable setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public CatalogedTable setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
		return this;
	}

	public String getTableSpaceRef() {
		return tableSpaceRef;
	}

	public CatalogedTable setTableSpaceRef(String tableSpaceRef) {
		this.tableSpaceRef = tableSpaceRef;
		return this;
	}

	public EnumSet<LiveViewTableCapability> getCapabilities() {
		// Returns the live set, so changes to it change this entry.
		return capabilities;
	}

	public CatalogedTable setCapabilities(EnumSet<LiveViewTableCapability> capabilities) {
		// Stored as given, unlike the query languages and key fields, which are copied into new
		// lists.
		this.capabilities = capabilities;
		return this;
	}

	public String getCapabilitiesAsString() {
		return EnumUtil.toReadableString(capabilities);
	}

	public CatalogedTable setQueryLanguages(Collection<String> queryLanguages) {
		this.queryLanguages = new ArrayList<>(queryLanguages);
		return this;
	}

	/** The query languages, comma separated. */
	public String getQueryLanguagesAsString() {
		// For example, the languages A and B give "A,B"; an empty list gives "".
		return String.join(",", queryLanguages);
	}

	public TableStatus getStatus() {
		return status;
	}

	public CatalogedTable setStatus(TableStatus status) {
		// Clears any earlier status message.
		return setStatus(status, null);
	}

	/** Sets the status with the reason for it, or null for none. */
	public CatalogedTable setStatus(TableStatus status, String message) {
		this.status = status;
		this.statusMessage = message;
		return this;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getTableStatusMessage() {
		return getStatusMessage();
	}

	/** The schema, with or without the internal fields (ConfigUtil.INTERNAL_FIELDS). */
	public Schema getSchema(boolean includeInternal) {
		return includeInternal ? schema : publicSchema;
	}

	public CatalogedTable setSchema(Schema schema) {
		this.schema = schema;
		List<Schema.Field> fields = new ArrayList<>();
		// Fields keep their order; a schema with fields a, x and b, where x is internal, yields a
		// public schema a, b under the same schema name.
		for (Schema.Field f : schema.getFields()) {
			if (!ConfigUtil.INTERNAL_FIELDS.contains(f.getName())) {
				// A new field with only the name, the complete data type and the description, so
				// the public schema does not share Field objects with the full one.
				Schema.Field c = new Schema.Field(f.getName(), f.getCompleteDataType());
				c.setDescription(f.getDescription());
				fields.add(c);
			}
		}
		this.publicSchema = new Schema(schema.getName(), fields);
		return this;
	}

	/** All fields of the schema, internal ones included. */
	public List<Schema.Field> getFieldList() {
		return schema.getFields();
	}

	public List<String> getKeyFields() {
		// Returns the internal list, not a copy.
		return keyFields;
	}

	public CatalogedTable setKeyFields(List<String> keyFields) {
		this.keyFields = new ArrayList<>(keyFields);
		return this;
	}

	public String getKeyFieldsCSV() {
		return String.join(",", keyFields);
	}

	/** No table of this server requires client capabilities: always empty. */
	public String getRequiredClientCapabilitiesCSV() {
		return "";
	}

	/** Index field lists, fields joined by commas and indices by semicolons. */
	public String getIndices() {
		return indices;
	}

	public CatalogedTable setIndices(String indices) {
		this.indices = indices;
		return this;
	}

	public boolean isSystemTable() {
		return systemTable;
	}

	public CatalogedTable setIsSystemTable(boolean systemTable) {
		this.systemTable = systemTable;
		return this;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public CatalogedTable setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
		return this;
	}

	/** The predicate that every query of this table gets, null for none. */
	public String getPredicateFilter() {
		return predicateFilter;
	}

	public int getNumServers() {
		return numServers;
	}

	public CatalogedTable setNumServers(int numServers) {
		this.numServers = numServers;
		return this;
	}

	public int getRejectedServers() {
		return rejectedServers;
	}

	public CatalogedTable setRejectedServers(int rejectedServers) {
		this.rejectedServers = rejectedServers;
		return this;
	}

	public Map<String, SemanticInterpretationList> getSemanticInterpretationMap() {
		return semanticInterpretationMap;
	}

	public CatalogedTable setSemanticInterpretationMap(Map<String, SemanticInterpretationList> semanticInterpretationMap) {
		this.semanticInterpretationMap = semanticInterpretationMap;
		return this;
	}

	public Table getRuntimeTable() {
		return runtimeTable;
	}

	public CatalogedTable setRuntimeTable(Table runtimeTable) {
		this.runtimeTable = runtimeTable;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		// Compares ids only, so the id must be non-null; two entries with the same id but
		// different schemas are equal.
		return o instanceof CatalogedTable && id.equals(((CatalogedTable) o).id);
	}

	@Override
	public int hashCode() {
		// Matches equals, so entries work as keys in hash sets and maps by id.
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
