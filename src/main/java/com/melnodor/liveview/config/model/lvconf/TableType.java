/*
 * JAXB binding of a data-table element: id, group, short description and table-space reference
 * come from attributes, and the rest from child elements. Unannotated fields use their Java names
 * as element names, so renaming description or fields changes the XML that is read. The field list
 * is created on first access and returned live, so callers can edit it in place, as
 * ValidationContext does when it merges imported fields.
 */
package com.melnodor.liveview.config.model.lvconf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A data table of a .lvconf file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TableType {
	@XmlAttribute
	private String id;
	@XmlAttribute
	private String group;
	@XmlAttribute(name = "short-description")
	private String shortDescription;
	@XmlAttribute(name = "table-space-ref")
	private String tableSpaceRef;
	private String description;
	/**
	 * Bound to a fields element that wraps repeated field elements.
	 */
	private Fields fields;
	/** Key field names, separated by commas or blanks. */
	@XmlElement(name = "primary-key")
	private String primaryKey;
	@XmlElement(name = "import-schema")
	private ImportSchema importSchema;

	public String getId() { return id; }
	public String getGroup() { return group; }
	public void setGroup(String v) { group = v; }
	public String getShortDescription() { return shortDescription; }
	public String getTableSpaceRef() { return tableSpaceRef; }
	public String getDescription() { return description; }
	public String getPrimaryKey() { return primaryKey; }
	/**
	 * ValidationContext calls this to give an importing table the imported key when it has none of
	 * its own.
	 */
	public void setPrimaryKey(String v) { primaryKey = v; }
	public ImportSchema getImportSchema() { return importSchema; }

	/** The field list, never null. */
	public Fields getFields() {
		if (fields == null) fields = new Fields();
		return fields;
	}

	/** The declared fields. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Fields {
		/**
		 * Named after the field element; stays null until the getter first runs.
		 */
		private List<FieldType> field;

		public List<FieldType> getField() {
			if (field == null) field = new ArrayList<>();
			return field;
		}
	}

	/** Takes the fields of the data table of another .lvconf file. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ImportSchema {
		@XmlAttribute
		private String from;

		public String getFrom() { return from; }
	}
}
