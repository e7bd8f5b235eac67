/*
 * JAXB root for the liveview-configuration element, filled by field access with no setters. Each
 * of its three child elements maps to one field and stays null when absent, so a reader must check
 * the one it needs for null.
 */
package com.melnodor.liveview.config.model.lvconf;

import com.melnodor.liveview.internal.protocol.jaxb.ExternalServerConnectionType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One .lvconf file: a data table, an external server connection or a table space.
 */
@XmlRootElement(name = "liveview-configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class LiveviewConfiguration {
	/**
	 * Element names come from these annotations, not from the Java field names.
	 */
	@XmlElement(name = "data-table")
	private TableType dataTable;
	@XmlElement(name = "external-server-connection")
	private ExternalServerConnectionType externalServerConnection;
	@XmlElement(name = "table-space")
	private TableSpace tableSpace;

	public TableType getDataTable() { return dataTable; }
	public ExternalServerConnectionType getExternalServerConnection() { return externalServerConnection; }
	public TableSpace getTableSpace() { return tableSpace; }

	/** Names the table groups (comma-separated) that tables referring to it publish. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class TableSpace {
		@XmlAttribute
		private String id;
		/**
		 * Holds the raw attribute text; nothing in this class splits the comma-separated list.
		 */
		@XmlAttribute(name = "table-group")
		private String tableGroup;

		public String getId() { return id; }
		public String getTableGroup() { return tableGroup; }
	}
}
