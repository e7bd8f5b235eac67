/*
 * Writes one data-table .lvconf into a temporary folder and builds a DefaultCatalog over it with
 * liveview.services.only set. It then checks that the catalog holds seven tables, all of them
 * system tables.
 */
package com.melnodor.liveview.server.core;

import static com.melnodor.liveview.server.LiveViewFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnodor.liveview.server.table.CatalogedTable;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The catalog with liveview.services.only (read once per JVM, hence its own class): no data table at all. */
class CatalogServicesOnlyTest {
	@Test
	void servicesOnlyCatalogsNoDataTable() throws Exception {
		System.setProperty("liveview.services.only", "true");
		File p = Files.createTempDirectory("lvservices").toFile();
		write(new File(p, "A.lvconf"), CatalogTest.table("id=\"A\"", "<fields><field name=\"k\" type=\"int\"/></fields>"));
		DefaultCatalog c = new DefaultCatalog(null, new LiveViewServerConfig(p.getPath()), null);
		// There are seven tables in all, and the next assertion shows each of them is a system
		// table, so table A from the folder was not cataloged.
		assertEquals(7, c.getCatalogedTables().size());
		assertEquals(List.of(), c.getCatalogedTables().stream().filter(t -> !t.isSystemTable()).map(CatalogedTable::getId).toList());
	}
}
