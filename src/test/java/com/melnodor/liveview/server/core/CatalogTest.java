/*
 * Builds a project folder of .lvconf files and starts a real LiveViewServer on it. The folder
 * holds a base schema imported by another table, a table space naming table groups, a redefinition
 * of LiveViewStatistics, one loadable table provider and one that names no class. Each non-system
 * table is reduced to a "group status fields keys" string and compared in a single map. The table
 * groups then show up as LVNodeInfo rows. Finally the provider's control disables its table, and
 * the test polls until the table is enabled again.
 */
package com.melnodor.liveview.server.core;

import static com.melnodor.liveview.server.LiveViewFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.Table.TableStatus;
import com.melnodor.liveview.server.LiveViewFixture;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.liveview.server.table.TableQueryTest.Rec;
import com.melnodor.liveview.server.table.plugin.TableNameMapper;
import com.melnodor.liveview.server.table.plugin.TableProvider;
import com.melnodor.liveview.server.table.plugin.TableProviderControl;
import com.melnodor.liveview.server.table.plugin.TableProviderParameters;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A folder of .lvconf files gives the catalog of DefaultCatalog's rules, through the real start.
 * liveview.loadCoreFilesOnly is read once per JVM, so it is on for this class (services-only: CatalogServicesOnlyTest).
 */
class CatalogTest {
	/** A provider that catalogs one table, named after its connection, when started. */
	public static class Provider implements TableProvider {
		/**
		 * Set on each initialize, so the test can reach the control of the instance the server
		 * created; a later initialize replaces it.
		 */
		static Provider last;
		private String id;
		private TableProviderControl control;

		/**
		 * Keeps the connection id from the configuration ("Ext" here) and the control, both of
		 * which start needs.
		 */
		public void initialize(String id, TableProviderControl control, TableProviderParameters p, TableNameMapper m) {
			this.id = id;
			this.control = control;
			last = this;
		}

		public void start() {
			// The table is named after the id plus "Table", so Ext gives ExtTable, in group ext
			// with the single int field v and no key. This is where the expected "ext ENABLED v
			// []" comes from.
			control.upsert(new CatalogedTable(id + "Table").setGroup("ext")
					.setSchema(new Schema(id, new Schema.Field("v", CompleteDataType.forInt()))));
		}

		public void shutdown() {
		}
	}

	/**
	 * CatalogServicesOnlyTest reuses this to put one data-table element, with the given attributes
	 * and body, inside a liveview-configuration document.
	 */
	static String table(String attrs, String body) {
		return "<liveview-configuration><data-table " + attrs + ">" + body + "</data-table></liveview-configuration>";
	}

	@Test
	void projectFolderGivesCatalog() throws Exception {
		System.setProperty("com.kabira.platform.node.name", "catalog.test"); // table groups are published through DTM
		System.setProperty("liveview.loadCoreFilesOnly", "true");
		// The empty entry between w1 and w2 gives no group: the LVNodeInfo check later expects
		// only w1 and w2 from this list.
		System.setProperty("liveview.server.table.groups", "w1;;w2");
		File p = Files.createTempDirectory("lvcatalog").toFile();
		write(new File(p, "schemas/Base.lvconf"), table("id=\"Base\"", "<fields><field name=\"id\" type=\"long\"/>"
				+ "<field name=\"name\" type=\"string\"/></fields><primary-key>id</primary-key>"));
		// A takes id, name and the id key from Base and adds x, which gives the expected
		// "id,name,x [id]". With no group attribute it lands in group user.
		write(new File(p, "A.lvconf"), table("id=\"A\" table-space-ref=\"ts\"", "<import-schema from=\"schemas/Base.lvconf\"/>"
				+ "<fields><field name=\"x\" type=\"int\"/></fields>"));
		write(new File(p, "B.lvconf"), table("id=\"B\" group=\"g\"", "<fields><field name=\"k\" type=\"string\"/></fields><primary-key>k</primary-key>"));
		// The redefinition is cataloged with group sys, not mine, and is ENABLED rather than
		// DEFINED, as the expected map shows.
		write(new File(p, "Stats.lvconf"), table("id=\"LiveViewStatistics\" group=\"mine\"",
				"<fields><field name=\"N\" type=\"string\"/></fields><primary-key>N</primary-key>"));
		write(new File(p, "ts.lvconf"), "<liveview-configuration><table-space id=\"ts\" table-group=\"g1,g2\"/></liveview-configuration>");
		write(new File(p, "good.lvconf"), "<liveview-configuration><external-server-connection id=\"Ext\" type=\""
				+ Provider.class.getName() + "\"/></liveview-configuration>");
		// The type names no loadable class, yet start does not fail, and neither Bad nor any table
		// of it appears in the expected map.
		write(new File(p, "bad.lvconf"), "<liveview-configuration><external-server-connection id=\"Bad\" type=\"no.such.Provider\"/>"
				+ "</liveview-configuration>");
		System.setProperty("liveview.port", String.valueOf(LiveViewFixture.freePort()));
		LiveViewServer server = new LiveViewServer(p);
		server.start();
		try {
			Catalog c = server.getCatalog();
			Map<String, String> data = new TreeMap<>();
			for (CatalogedTable t : c.getCatalogedTables()) {
				if (!t.isSystemTable()) {
					data.put(t.getId(), t.getGroup() + " " + t.getStatus() + " " + t.getSchema(true).getFields().stream()
							.map(Schema.Field::getName).collect(Collectors.joining(",")) + " " + t.getKeyFields());
				}
			}
			// These are the three internal fields that head each folder-defined table's schema
			// when getSchema(true) is asked for. ExtTable, upserted by the provider, lacks them.
			String cqs = "CQSInternalID,CQSSequenceNumber,CQSErrorCode,";
			// LVAlerts is not defined in the folder but is still expected as an ENABLED table in
			// group user.
			assertEquals(Map.of(
					"A", "user DEFINED " + cqs + "id,name,x [id]",
					"B", "g DEFINED " + cqs + "k [k]",
					"LiveViewStatistics", "sys ENABLED " + cqs + "N [N]",
					"LVAlerts", "user ENABLED " + cqs + "ID,AlertRuleName,AlertTime,Message [ID]",
					"ExtTable", "ext ENABLED v []"), data);
			assertEquals(TableStatus.ENABLED, c.getCatalogedTable("LVTables").getStatus());

			CatalogedTable nodeInfo = c.getCatalogedTable("LVNodeInfo");
			Table t = nodeInfo.getRuntimeTable();
			Rec r = new Rec();
			LiveViewQueryType s = LiveViewQueryType.SNAPSHOT;
			// The SNAPSHOT query is run straight on the runtime table, and Rec records each event
			// the listener receives.
			t.addListener(r, s, t.parseQuery(nodeInfo, "SELECT Detail FROM LVNodeInfo WHERE Category = 'TableGroup'", s, false, null));
			// The first and last recorded events are left out and the rest are compared as a set,
			// so row order does not matter. g1 and g2 come from the table space and w1 and w2 from
			// the property.
			assertEquals(Set.of("add Detail=g1", "add Detail=g2", "add Detail=w1", "add Detail=w2"),
					new TreeSet<>(r.events.subList(1, r.events.size() - 1)));

			// a provider whose engine connection dropped: its tables are disabled, with the reason, until it restarts
			Provider.last.control.disableAllAndRestart();
			CatalogedTable ext = c.getCatalogedTable("ExtTable");
			assertEquals(TableStatus.DISABLED + " Table provider 'Ext' is restarting", ext.getStatus() + " " + ext.getStatusMessage());
			// Polls every 50 ms, for up to five seconds, until the provider's restart re-enables
			// the table.
			for (long end = System.currentTimeMillis() + 5000; c.getCatalogedTable("ExtTable").getStatus() != TableStatus.ENABLED
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(50);
			}
			assertEquals(TableStatus.ENABLED, c.getCatalogedTable("ExtTable").getStatus());
			// Re-enabling also clears the restart reason set above.
			assertNull(c.getCatalogedTable("ExtTable").getStatusMessage());
		} finally {
			server.stop();
		}
	}
}
