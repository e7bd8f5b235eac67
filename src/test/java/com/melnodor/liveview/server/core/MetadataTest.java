/*
 * Starts the shared server with an initial-metadata folder whose lvmetadata.json holds one alert,
 * then exercises /lv/metadata over HTTP. GET exports the requested resources as JSON, and POST
 * imports a JSON body under a policy and reports a status per resource. The alerts helper builds a
 * JSON object left open, so callers can append more members or the closing brace. Other tests
 * check the error prefixes, the lvweb name through a MetadataHelper with a stub store factory, and
 * the order in which LiveViewMetaDataProvider looks for initial metadata files.
 */
package com.melnodor.liveview.server.core;

import static com.melnodor.liveview.server.LiveViewFixture.http;
import static com.melnodor.liveview.server.LiveViewFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.melnodor.liveview.server.LiveViewFixture;
import com.melnodor.liveview.server.persistence.NonSchemaBasedPersistenceStore;
import com.melnodor.liveview.server.persistence.PersistentStoreFactory;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.model.BaseModel;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Metadata export and import over HTTP, its policies and errors, and the initial metadata. */
class MetadataTest {
	static final String G1 = "11111111-1111-1111-1111-111111111111", G2 = "22222222-2222-2222-2222-222222222222",
			G3 = "33333333-3333-3333-3333-333333333333";
	static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * The last test deletes and adds files in this folder after the server has imported from it.
	 */
	static File init;

	@BeforeAll
	static void start() throws Exception {
		init = Files.createTempDirectory("lvinit").toFile();
		// The closing brace turns the open alerts text into a complete object.
		write(new File(init, "lvmetadata.json"), alerts(G1, "first") + "}");
		System.setProperty("liveview.store.init.resource.location", init.getPath());
		LiveViewFixture.start();
	}

	/**
	 * Takes GUID and name pairs, so alerts(G1, "first") gives
	 * {"alerts":[{"guid":"<G1>","name":"first"}] with the outer object still open. An odd count
	 * runs past the array end at guidNames[i + 1].
	 */
	static String alerts(String... guidNames) {
		StringBuilder b = new StringBuilder("{\"alerts\":[");
		for (int i = 0; i < guidNames.length; i += 2) {
			b.append(i == 0 ? "" : ",").append("{\"guid\":\"").append(guidNames[i]).append("\",\"name\":\"").append(guidNames[i + 1]).append("\"}");
		}
		return b.append("]").toString();
	}

	static JsonNode get(String query) throws Exception {
		return JSON.readTree(http("GET", "/lv/metadata" + query, null));
	}

	static Set<String> keys(JsonNode json) {
		Set<String> out = new HashSet<>();
		json.fieldNames().forEachRemaining(out::add);
		return out;
	}

	/** Stored alert names by GUID. */
	static Map<String, String> stored() throws Exception {
		Map<String, String> out = new HashMap<>();
		get("?resources=alerts").get("alerts").forEach(a -> out.put(a.get("guid").asText(), a.get("name").asText()));
		return out;
	}

	@Test
	void initialMetadataIsImportedAndExportImportRunOverHttp() throws Exception {
		JsonNode all = get("");
		// An empty query exports every resource registered on the server, which here is alerts and
		// workspaces.
		assertEquals(Set.of("alerts", "workspaces"), keys(all));
		assertEquals("first", stored().get(G1));
		assertEquals(Set.of("workspaces"), keys(get("?resources=workspaces")));

		// Imports one alert and one workspace in the same POST under the default policy.
		String status = http("POST", "/lv/metadata", alerts(G2, "second") + ",\"workspaces\":[{\"guid\":\"" + G3 + "\",\"name\":\"ws\"}]}");
		assertEquals("SUCCESS", JSON.readTree(status).get("alerts").get("status").asText(), status);
		assertEquals("ws", get("?resources=workspaces").get("workspaces").get(0).get("name").asText());

		// imported alerts (the initial one too) are listed in LVAlertRulesStatus
		Map<String, String> names = LiveViewFixture.snapshot(LiveViewFixture.connect(), "SELECT * FROM LVAlertRulesStatus").stream()
				.collect(Collectors.toMap(r -> r.get("AlertRuleGUID"), r -> r.get("AlertRuleName")));
		assertEquals("first", names.get(G1));
		assertEquals("second", names.get(G2));
	}

	@Test
	void policiesSkipOverrideAndAbortRollingBackEverything() throws Exception {
		String g4 = "44444444-4444-4444-4444-444444444444", g5 = "55555555-5555-5555-5555-555555555555";
		// Stores g4 first, so the imports below collide with it.
		http("POST", "/lv/metadata", alerts(g4, "four") + "}");

		// With skip, the existing g4 keeps its name while the new g5 is still added.
		JsonNode skip = JSON.readTree(http("POST", "/lv/metadata?policy=skip", alerts(g4, "skipped", g5, "five") + "}"));
		assertEquals("SUCCESS", skip.get("alerts").get("status").asText());
		assertEquals("four", stored().get(g4));
		assertEquals("five", stored().get(g5));

		String g6 = "66666666-6666-6666-6666-666666666666";
		// ABORT fails the whole import on the g4 collision, so g6, listed before it, is not kept
		// either. The policy is accepted in lower and upper case across these calls.
		JsonNode abort = JSON.readTree(http("POST", "/lv/metadata?resources=alerts&policy=ABORT", alerts(g6, "six", g4, "changed") + "}"));
		assertEquals("ABORT", abort.get("alerts").get("status").asText());
		assertFalse(stored().containsKey(g6), "the rolled-back import left nothing behind");
		assertEquals("four", stored().get(g4));

		JsonNode over = JSON.readTree(http("POST", "/lv/metadata?policy=OVERRIDE", alerts(g4, "replaced") + "}"));
		assertEquals("SUCCESS", over.get("alerts").get("status").asText());
		assertEquals("replaced", stored().get(g4));

		// The invalid GUID fails the import with ERROR, and g6 from the same body is not stored.
		JsonNode bad = JSON.readTree(http("POST", "/lv/metadata", alerts(g6, "six", "not-a-guid", "x") + "}"));
		assertEquals("ERROR", bad.get("alerts").get("status").asText());
		assertFalse(stored().containsKey(g6));
	}

	@Test
	void unknownMissingAndEmptyAreErrors() throws Exception {
		// Each error text starts with its type. An unknown requested name, a body key the server
		// does not know, and a JSON array with no resources all give UNKNOWN_REQUESTED_RESOURCES.
		assertTrue(http("GET", "/lv/metadata?resources=alerts,dashboards", null).startsWith("UNKNOWN_REQUESTED_RESOURCES: We are not aware of 'dashboards'"));
		assertTrue(http("POST", "/lv/metadata", "{\"dashboards\":[]}").startsWith("UNKNOWN_REQUESTED_RESOURCES"));
		assertTrue(http("POST", "/lv/metadata", "[]").startsWith("UNKNOWN_REQUESTED_RESOURCES: Didn't find any resource"));
		// Asking for workspaces when the body only has alerts gives MISSING_JSON_DATA_ERROR. A
		// blank body and unparsable JSON each have their own type.
		assertTrue(http("POST", "/lv/metadata?resources=workspaces", alerts(G3, "x") + "}").startsWith("MISSING_JSON_DATA_ERROR"));
		assertTrue(http("POST", "/lv/metadata", " \n").startsWith("EMPTY_JSON_DATA"));
		assertTrue(http("POST", "/lv/metadata", "{").startsWith("JSON_DATA_IMPORT_ERROR"));
	}

	/**
	 * A resource type the server does not register, exported as "dashboards".
	 */
	enum Web implements ResourceType {
		DASHBOARDS;

		public String getExportableName() {
			return "dashboards";
		}

		public Class<? extends BaseModel> getModelClass() {
			return BaseModel.class;
		}
	}

	@Test
	void lvwebStandsForEveryResourceButAlertsAndWorkspaces() throws Exception {
		// only alerts and workspaces are registered on the server: lvweb expands to nothing
		assertTrue(http("GET", "/lv/metadata?resources=lvweb", null).startsWith("UNKNOWN_REQUESTED_RESOURCES: Didn't find any resource"));
		// Export returns each type's exportable name as a text node, and createStore throws, so
		// these calls must never need a store.
		PersistentStoreFactory web = new PersistentStoreFactory() {
			@Override
			protected NonSchemaBasedPersistenceStore createStore(ResourceType type) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Map<ResourceType, JsonNode> exportMetaData(Set<ResourceType> types) {
				return types.stream().collect(Collectors.toMap(Function.identity(), t -> TextNode.valueOf(t.getExportableName())));
			}
		};
		MetadataHelper helper = new MetadataHelper();
		helper.registerExportableResources(Map.of(web, Set.of(Web.DASHBOARDS, LDMResources.ALERT, LDMResources.WORKSPACE)));
		// lvweb stands for the registered types other than alerts and workspaces, leaving
		// dashboards. The name is matched in any case, as LVWeb shows.
		assertEquals(Set.of("dashboards"), keys(JSON.readTree(helper.exportData(Set.of("lvweb")))));
		assertEquals(Set.of("dashboards", "alerts"), keys(JSON.readTree(helper.exportData(Set.of("LVWeb", "alerts")))));
	}

	@Test
	void initialMetadataFallsBackToResourcesJsonAndGz() throws Exception {
		LiveViewMetaDataProvider provider = new LiveViewMetaDataProvider();
		// The provider reads from the folder set in liveview.store.init.resource.location.
		assertEquals(alerts(G1, "first") + "}", provider.getMetadata());
		new File(init, "lvmetadata.json").delete();
		// With no metadata file left in the folder, the result is the empty string.
		assertEquals("", provider.getMetadata());
		gzip("resources.json.gz", "{\n\"alerts\":[]\n}");
		// resources.json.gz is read as a fallback and comes back with its line breaks removed.
		assertEquals("{\"alerts\":[]}", provider.getMetadata());
		write(new File(init, "resources.json"), "{\"old\":1}");
		// A plain resources.json is preferred over resources.json.gz.
		assertEquals("{\"old\":1}", provider.getMetadata());
		gzip("lvmetadata.json.gz", "{\"new\":1}");
		// lvmetadata.json.gz is preferred over both resources files.
		assertEquals("{\"new\":1}", provider.getMetadata());
	}

	static void gzip(String name, String text) throws Exception {
		// Writes the text, UTF-8 encoded and gzip-compressed, under the given name in the init
		// folder.
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(new File(init, name).toPath()))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
