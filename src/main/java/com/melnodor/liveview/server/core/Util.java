/*
 * Static helpers for the server core: they turn cataloged tables and tuples into the JAXB protocol
 * types sent to clients, name the operation a request carries, register imported alerts, install
 * the query parser, and decrypt configured strings. Each method works alone on its arguments and
 * on server-wide state reached through LiveViewServer, SpringUtil or MasterSecretManager. A main
 * method builds a sample tuple and prints it.
 */
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.config.util.ParsedQuery;
import com.melnodor.liveview.internal.protocol.jaxb.FieldInterpretationType;
import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.internal.protocol.jaxb.TupleType;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.model.ImportedBaseModel;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;
import com.melnodor.liveview.server.query.QueryParser;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.util.SemanticInterpretationList;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so callers use the class directly.
 */
public final class Util{
	private static final Logger LOG = LoggerFactory.getLogger(Util.class);

	/**
	 * includeInternal is passed straight to the table, which decides whether internal fields
	 * appear in the schema.
	 */
	public static Schema toSchema(final CatalogedTable catalogedTable, boolean includeInternal){
		return catalogedTable.getSchema(includeInternal);
	}

	public static Response.DescribeTables.Table toTable(CatalogedTable catT, boolean includeInternal){
		final Response.DescribeTables.Table t = new Response.DescribeTables.Table();
		t.setId(catT.getId());
		// The session's client capabilities choose the schema form: clients with FULL_SCHEMA get
		// schema XML built from the schema, key fields and those capabilities. Other clients get
		// the older field-list schema. Only one of the two properties is set.
		if (LiveViewServer.clientHasCapability(LiveViewClientCapability.FULL_SCHEMA)) {
			t.setSchemaXml(
					com.melnodor.liveview.client.internal.Util.toSchemaXmlType(
							catT.getSchema(includeInternal),
							catT.getKeyFields(),
							null,
							LiveViewServer.getAbstractSession().getClientCapabilities())
					);
		} else {
			t.setSchema(ConfigUtil.toSchemaType(catT.getFieldList(), includeInternal));
		}
		t.setDescription(catT.getDescription());
		t.setGroup(catT.getGroup());
		t.setShortDescription(catT.getShortDescription());
		t.setQueryLanguages(catT.getQueryLanguagesAsString());
		t.setCapabilities(catT.getCapabilitiesAsString());
		// Any status other than ENABLED, such as a disabled or failed table, reports false.
		t.setEnabled(catT.getStatus() == Table.TableStatus.ENABLED);
		t.setRequiredClientCapabilities(catT.getRequiredClientCapabilitiesCSV());
		t.setIndices(catT.getIndices());
		// The creation time goes out as a decimal string, for example 1700 becomes "1700".
		t.setCreateTime(String.valueOf(catT.getCreateTime()));
		t.setTableSpaceRef(catT.getTableSpaceRef());
		t.setKeyFieldsCsv(catT.getKeyFieldsCSV());
		t.setTableStatusMessage(catT.getTableStatusMessage());
		t.setIsSystemTable(catT.isSystemTable());
		t.setFilter(catT.getPredicateFilter());
		Map<String, SemanticInterpretationList> semanticInterpretationMap = catT.getSemanticInterpretationMap();
		// A null map leaves the semantic interpretation unset. Otherwise each field name becomes
		// one FieldInterpretationType holding that field's contexts in list order.
		if (semanticInterpretationMap != null) {
			Response.DescribeTables.Table.TableSemanticInterpretation jaxbTableSemanticInterpretation = new Response.DescribeTables.Table.TableSemanticInterpretation();
			semanticInterpretationMap.forEach((k, v) -> {
				FieldInterpretationType fieldInterpretation = new FieldInterpretationType();
				fieldInterpretation.setFieldName(k);
				v.getContextList().forEach(fieldInterpretation.getSemanticInterpretation()::add);
				jaxbTableSemanticInterpretation.getFieldInterpretation().add(fieldInterpretation);
			});
			t.setTableSemanticInterpretation(jaxbTableSemanticInterpretation);
		}
		return t;
	}

	/**
	 * Writes the key between double quotes exactly as given. Through appendJSONKey, key id becomes
	 * "id": with the colon added.
	 */
	@Deprecated
	public static Writer appendJSONString(final Writer writer, final String key)
			throws IOException
	{
		return writer.append("\"").append(key).append("\"");
	}

	@Deprecated
	public static Writer appendJSONKey(final Writer writer, final String key)
			throws IOException
	{
		return appendJSONString(writer, key).append(':');
	}

	/**
	 * Adds one protocol field per schema field, in schema order. ConfigUtil.toField reads each
	 * value from the tuple by that field.
	 */
	public static TupleType toTupleType(final Tuple tuple, final Schema schema){
		final TupleType t = new TupleType();
		for (final Schema.Field f : schema.getFields()){
			t.getField().add(ConfigUtil.toField(f, tuple));
		}
		return t;
	}

	/**
	 * The checks run in a fixed order and the first non-null part wins. A request holding both a
	 * cancel and a connect part reports the cancel class. A request with none of these parts gives
	 * "unknown".
	 */
	public static String getMethod(final Request req){
		if (req.getCancelQuery() != null){
			return req.getCancelQuery().getClass().getName();
		}
		if (req.getConnect() != null){
			return req.getConnect().getClass().getName();
		}
		if (req.getDescribeTables() != null){
			return req.getDescribeTables().getClass().getName();
		}
		if (req.getDescribeQuery() != null){
			return req.getDescribeQuery().getClass().getName();
		}
		if (req.getDisconnect() != null){
			return req.getDisconnect().getClass().getName();
		}
		if (req.getExecQuery() != null){
			return req.getExecQuery().getClass().getName();
		}
		if (req.getFetchQueryResults() != null){
			return req.getFetchQueryResults().getClass().getName();
		}
		if (req.getHeartbeat() != null){
			return req.getHeartbeat().getClass().getName();
		}
		return "unknown";
	}

	/**
	 * Register the imported Alert definitions on the server. <br/>
	 * Skip this request if the Alert registration on import (i.e ALERTS_REGISTER_ON_IMPORT) is off.
	 * @param resourcesToBeRegistered - Imported Resources
	 */
	public static void activateResources(Set<ImportedBaseModel> resourcesToBeRegistered) {
		// When this property is off, nothing is registered and only a warning is logged.
		if (LiveViewProperties.Alerts.ALERTS_REGISTER_ON_IMPORT) {
			// Each imported resource is mapped to its new model, and only ALERT models are kept
			// and cast. If there are no alerts, an empty list is still passed to registerAlerts.
			List<Alert> alertsToBeRegistered = resourcesToBeRegistered.stream().map(ea->ea.getNewBaseModel()).filter(re -> re.getType() == LDMResources.ALERT).map(ea -> (Alert) ea).collect(Collectors.toList());
			LiveViewServer liveViewServer = SpringUtil.getLiveViewServer();
			liveViewServer.registerAlerts(alertsToBeRegistered);
		} else {
			LOG.warn("Alert registration on import is off, which might result in inconsistent state of alert rules on the server");
		}
	}

	public static void registerQueryParser() {
		// Passes the QueryParser class, not an instance, so ParsedQuery's factory uses this parser
		// for later query parsing.
		ParsedQuery.Factory.setQueryParser(QueryParser.class);
	}

	public static String decryptIfNeeded(String string) {
		String decrypted;
		try {
			// A SecurityRuntimeException is logged only at debug level, and the input string is
			// returned unchanged, so callers get no sign that decryption failed.
			decrypted = MasterSecretManager.getInstance().decryptIfNeeded(string);
		} catch (SecurityRuntimeException e) {
			LOG.debug("incoming password decryption failed, using password undecrypted: {}", e.getMessage(), e);
			decrypted = string;
		}
		return decrypted;
	}

	/**
	 * Builds a schema of an int, a string and a timestamp field, then fills one tuple with sample
	 * values and prints it. Any exception in the later steps is logged rather than thrown.
	 */
	public static void main(String arg[]) {
		List<Schema.Field> fieldList = Arrays.asList(
			new Schema.Field("intVal", CompleteDataType.forInt()),
			new Schema.Field("stringVal", CompleteDataType.forString()),
			new Schema.Field("timeVal", CompleteDataType.forTimestamp())
		);

		Schema schema = new Schema("name", fieldList);

		Tuple tuple = schema.createTuple();

		try {
			tuple.setInt("intVal", 37);
			tuple.setString("stringVal", "theString");
			tuple.setTimestamp("timeVal", new Timestamp(new Date()));
			System.out.println(tuple);

			Writer writer = new StringWriter();
			String json = writer.toString();
			System.out.println(json);

			json = json.substring("\"tuple\": ".length());

			tuple = schema.createTuple();
			TupleJSONUtil.setTupleFromJSONLoose(tuple, json);
			System.out.println(tuple);

		} catch (Exception e) {
			LOG.error("The tuple's JSON round trip failed", e);
		}
	}
}
