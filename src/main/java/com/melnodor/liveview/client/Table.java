package com.melnodor.liveview.client;

import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.util.EnumUtil;
import com.melnodor.sb.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A client's view of a server table, made from its describeTables entry (field list form).
 * Tables are equal when everything the server described is.
 */
public class Table {
	/** Life-cycle state of a table in a server's catalog. */
	public enum TableStatus {
		ENABLED, DEFINED, DISABLED
	}

	private final String name;
	private final String description;
	private final String shortDescription;
	private final String group;
	private final boolean enabled;
	private final EnumSet<LiveViewTableCapability> capabilities;
	private final List<String> queryLanguages;
	private final List<Schema.Field> fields;
	private final List<String> keyFieldNames;
	private final List<List<String>> indices;
	private final Map<String, List<SemanticInterpretation>> semanticInterpretationMap;

	public Table(Response.DescribeTables.Table t) {
		name = t.getId();
		description = t.getDescription();
		shortDescription = t.getShortDescription();
		group = t.getGroup();
		enabled = t.isEnabled();
		capabilities = EnumUtil.fromReadableString(LiveViewTableCapability.class, t.getCapabilities());
		queryLanguages = split(t.getQueryLanguages(), ",");
		fields = ConfigUtil.toSchema(name, t.getSchema()).getFields();
		keyFieldNames = split(t.getKeyFieldsCsv(), ",");
		indices = t.getIndices() == null || t.getIndices().isBlank() ? null
			: split(t.getIndices(), ";").stream().map(i -> split(i, ",")).collect(Collectors.toList());
		if (t.getTableSemanticInterpretation() == null) {
			semanticInterpretationMap = null;
		} else {
			semanticInterpretationMap = new LinkedHashMap<>();
			t.getTableSemanticInterpretation().getFieldInterpretation().forEach(fi -> semanticInterpretationMap.put(fi.getFieldName(),
				fi.getSemanticInterpretation().stream().map(SemanticInterpretation::new).collect(Collectors.toList())));
		}
	}

	private static List<String> split(String text, String separator) {
		return text == null || text.isBlank() ? new ArrayList<>()
			: Arrays.stream(text.split(separator)).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getGroup() {
		return group;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** A copy the caller may change. */
	public EnumSet<LiveViewTableCapability> getTableCapabilities() {
		return EnumSet.copyOf(capabilities);
	}

	/** A copy the caller may change. */
	public List<String> getQueryLanguages() {
		return new ArrayList<>(queryLanguages);
	}

	/** The fields as described; without includeInternal the internal CQS fields are left out. */
	public List<Schema.Field> getFields(boolean includeInternal) {
		return fields.stream().filter(f -> includeInternal || !ConfigUtil.INTERNAL_FIELDS.contains(f.getName())).collect(Collectors.toList());
	}

	public List<Schema.Field> getKeyFields() {
		return keyFieldNames.stream().flatMap(n -> fields.stream().filter(f -> f.getName().equals(n))).collect(Collectors.toList());
	}

	/** Each index as its field names; null when the table has none. */
	public List<List<String>> getIndices() {
		return indices;
	}

	/** Field name to interpretations; null when the server sent none. */
	public Map<String, List<SemanticInterpretation>> getSemanticInterpretationMap() {
		return semanticInterpretationMap;
	}

	private List<Object> state() {
		return Arrays.asList(name, description, shortDescription, group, enabled, capabilities, queryLanguages, fields,
			fields.stream().map(Schema.Field::getDescription).collect(Collectors.toList()), keyFieldNames, indices, semanticInterpretationMap);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Table && state().equals(((Table) o).state());
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, fields);
	}

	@Override
	public String toString() {
		return name + new Schema(name, fields).toHumanString();
	}
}
