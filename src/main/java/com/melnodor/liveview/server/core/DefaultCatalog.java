/*
 * Builds the server's table catalog when constructed. It reads every .lvconf file directly inside
 * the project home, without searching subfolders. Each data table goes through doRegister, each
 * external server connection goes to the table provider manager, and each table space's table
 * groups are recorded. Only after the whole folder is read does it register metrics, publish the
 * table groups of referenced table spaces and of the server-wide property, and register the
 * bundled LVAlerts and LiveViewStatistics definitions for whichever of the two the project did not
 * supply, so file order does not affect group publishing.
 */
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.config.LVConfUnmarshalUtil;
import com.melnodor.liveview.config.ValidationContext;
import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.internal.protocol.jaxb.DataTypeType;
import com.melnodor.liveview.internal.protocol.jaxb.ExternalServerConnectionType;
import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.metrics.LVMetrics;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.liveview.server.table.StreamBaseTable;
import com.melnodor.liveview.server.table.plugin.TableProviderManager;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.org.apache.commons.io.FileUtils;
import com.melnodor.sb.sbd.SBDConf;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class DefaultCatalog extends AbstractCatalog {

	/**
	 * Group names given to tables: LiveViewStatistics always ends up in the system group, and any
	 * other table whose lvconf sets no group gets the user group.
	 */
	public static final String SYSTEM_GROUP_NAME = "sys";
	public static final String USER_GROUP_NAME = "user";

    private static final boolean RUN_SERVICES_ONLY = com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.services.only", false);

    private static final boolean LIVEVIEW_WEB_LAYER_ONLY = com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.web.layer.only", false);

    private static final boolean LIVEVIEW_JETTY_DEBUGGING = com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.jetty.debugging", false);

    /**
     * True when the services-only or web-layer-only property is set, unless Jetty debugging is
     * also on. For example, services.only=true with jetty.debugging=true gives false, so tables
     * are still loaded. When true, no data tables are registered: neither those from lvconf files
     * nor the bundled system tables.
     */
    public static final boolean SERVICES_ONLY = (RUN_SERVICES_ONLY||LIVEVIEW_WEB_LAYER_ONLY)&&(!LIVEVIEW_JETTY_DEBUGGING);

    /**
     * When set, project tables other than LVAlerts and LiveViewStatistics are registered with
     * status DEFINED instead of ENABLED.
     */
    private static final boolean LOAD_CORE_FILES_ONLY = com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.loadCoreFilesOnly");

    private final Logger LOG = LoggerFactory.getLogger(DefaultCatalog.class);

    public DefaultCatalog(StreamBaseConnectionPool sbconnPool, LiveViewServerConfig config, DTMarket iEnsureCreationBeforeTableProvider) throws LiveViewException, JAXBException {
        super(config, sbconnPool);
        
        // One unmarshaller is reused for every project file and for the bundled fallback
        // definitions.
        Unmarshaller unmarshaller = LVConfUnmarshalUtil.getUnmarshaller();

    	// Browse the lvconf files in the project home to register tables, external server connections
    	// and table spaces. The system tables (LiveViewStatistics, LVAlerts) come from the server
    	// resources when the project does not define them.
    	boolean alertTableFound = false;
        boolean statsTableFound = false;
        String projectHome = config.getProjectHome();
        // Maps a table space id to its raw table group string. A table space id seen in two files
        // keeps the value from the file read last.
        Map<String,String> groups = new HashMap<String,String>();
        // Table space ids referenced by registered data tables, in scan order. The same id appears
        // once per referencing table, and each occurrence publishes its groups again.
        List<String> pubgroups = new ArrayList<String>();
        for (final File f : FileUtils.listFiles(new File(projectHome), new String[] { "lvconf" }, false)) {
            try {
                boolean isCoreFileTable = false;
                LiveviewConfiguration c = LVConfUnmarshalUtil.unmarshal(unmarshaller, f);
		        if (c.getDataTable() != null) {
                    // In services-only mode data tables are skipped entirely: they are not
                    // registered, not counted as found, and their table space references are not
                    // recorded.
                    if (SERVICES_ONLY) continue;

		            if (c.getDataTable().getGroup() == null) {
		                c.getDataTable().setGroup(USER_GROUP_NAME);
		            }
					// Core tables are recognised by id only. LVAlerts keeps the project's group,
					// while LiveViewStatistics is forced into the system group whatever the file
					// says.
					if (c.getDataTable().getId().equals("LVAlerts")) {
                        alertTableFound = true;
                        isCoreFileTable = true;
                    } else if (c.getDataTable().getId().equals("LiveViewStatistics")) {
                        statsTableFound = true;
                        isCoreFileTable = true;
                        c.getDataTable().setGroup(SYSTEM_GROUP_NAME);
                    }

					Table.TableStatus stat = Table.TableStatus.ENABLED;
					if (LOAD_CORE_FILES_ONLY && !isCoreFileTable) {
						stat = Table.TableStatus.DEFINED;
					}
					// A LiveViewException from registration is not caught here and aborts the
					// constructor.
					doRegister(c.getDataTable(), sbconnPool, stat);

					if (c.getDataTable().getTableSpaceRef() != null) {
	                    // store all referenced table space names
						pubgroups.add(c.getDataTable().getTableSpaceRef());
					}
		        }

            	else if (c.getExternalServerConnection() != null) {
            		// Provider failures are logged inside this helper, so a bad connection
            		// definition does not stop the scan.
            		registerExternalServerConnection(c);
            	}

		        else if (c.getTableSpace() != null) {
                    // Table spaces with a missing or empty table group are not added, so tables
                    // referencing them publish nothing.
                    if (c.getTableSpace().getTableGroup() != null && c.getTableSpace().getTableGroup().length()>0) {
                        // map table spaces to their table groups
                        groups.put(c.getTableSpace().getId(), c.getTableSpace().getTableGroup());
                    }
		        }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A missing file or a parse error ends construction with a LiveViewException, and
                // files after it are not read.
                throw LiveViewExceptionType.error(e);
			} catch (SAXException e) {
                throw LiveViewExceptionType.error(e);
			}
        }
        // Metrics registration runs in every mode, including services-only.
        registerMetrics();
        if (pubgroups.size()>0) {
            // publish the table groups of every referenced table space
            DTMarket dtm = DTMarket.getInstance();
            for (String tsp : pubgroups) {
                final String tgs = groups.get(tsp);
                if (tgs!=null) {
                    Dtm.run(()->{
                        // The group string is split on commas and each piece is published as is,
                        // without trimming; for example "a,b" publishes a then b inside one
                        // Dtm.run call.
                        for (String fragment : tgs.split(",")) {
                            dtm.publishTableGroup(fragment, null);
                        }
                    });
                }
            }
        }
        // The server-wide property uses semicolons instead of commas, and blank pieces are
        // skipped; for example "g1;;g2" publishes g1 and g2 only.
        if (!LiveViewProperties.Server.SERVER_WIDE_TABLE_GROUPS.isBlank()) {
            // publish the table groups configured server-wide
            DTMarket dtm = DTMarket.getInstance();
            Dtm.run(()->{
                for (String fragment : LiveViewProperties.Server.SERVER_WIDE_TABLE_GROUPS.split(";")) {
                    if (!fragment.isBlank()) {
                        dtm.publishTableGroup(fragment, null);
                    }
                }
            });
        }

        // The bundled definitions are registered only when no project file supplied a table with
        // that id, and never in services-only mode.
        if (!SERVICES_ONLY) {
	        if (!alertTableFound) {
	            try {
                    // The definition is loaded as a class-path resource relative to the config
                    // Compiler class. Any Throwable while loading or registering is wrapped in a
                    // LiveViewException and fails construction.
                    URL alertsTableResource = com.melnodor.liveview.config.Compiler.class.getResource("LVAlerts.lvconf");
                    LiveviewConfiguration alertsTableLVConf = LVConfUnmarshalUtil.unmarshalResource(unmarshaller, alertsTableResource);
                    alertsTableLVConf.getDataTable().setGroup(USER_GROUP_NAME);
                    doRegister(alertsTableLVConf.getDataTable(), sbconnPool, Table.TableStatus.ENABLED);
	            } catch (Throwable t) {
	                throw LiveViewExceptionType.error(t);
	            }
	        }
	        if (!statsTableFound) {
	            try {
	                URL statsTableResource = com.melnodor.liveview.config.Compiler.class.getResource("LiveViewStatistics.lvconf");
                    LiveviewConfiguration statsTableLVConf = LVConfUnmarshalUtil.unmarshalResource(unmarshaller, statsTableResource);
                    statsTableLVConf.getDataTable().setGroup(SYSTEM_GROUP_NAME);
                    // Bundled system tables are always ENABLED, regardless of the core-files-only
                    // setting.
                    doRegister(statsTableLVConf.getDataTable(), sbconnPool, Table.TableStatus.ENABLED);
	            } catch (Throwable t) {
	                throw LiveViewExceptionType.error(t);
	            }
	        }
        }
    }

	/**
	 * Only a LiveViewException from adding the provider is caught. It is logged as a warning with
	 * the connection id and provider class, the stack trace goes to debug level, and the catalog
	 * continues.
	 */
	private void registerExternalServerConnection(LiveviewConfiguration c) {
		try {
			ExternalServerConnectionType xserv = c.getExternalServerConnection();
			TableProviderManager.get().addTableProvider(xserv, 0);
		} catch (LiveViewException e) {
			LOG.warn("Could not invoke TableProvider '{}' of class '{}' because of '{}'",
					c.getExternalServerConnection().getId(),
					TableProviderManager.getJavaClassname(c.getExternalServerConnection()),
					e.getMessage());
			LOG.debug("registerExternalServerConnection", e);
		}
	}

    /**
     * Registers one table definition and changes it in place. Imported fields are resolved first,
     * then the internal fields are added, and the definition is registered with a new
     * StreamBaseTable of the same id.
     */
    protected void doRegister(TableType tt, StreamBaseConnectionPool sbconnPool, Table.TableStatus initialStatus) throws LiveViewException {
    	if (tt.getImportSchema() != null) { // import schema defined so let's copy its field types to this table schema
            // The sbd.sbconf is searched under lv-bin of the liveview.project.out directory, or of
            // the project home when that property is unset. For example, with the property unset
            // and home /p it tries /p/lv-bin/sbd.sbconf, then ./lv-bin/sbd.sbconf, and with
            // neither present a default SBDConf is used.
            String projectOutStr = System.getProperty("liveview.project.out");
    	    if (projectOutStr == null) {
    	        projectOutStr = config.getProjectHome();
    	    }
            File projectOut = new File(projectOutStr);
    	    File sbdconfFile = FileUtils.getFile(projectOut, "lv-bin","sbd.sbconf");
            if (!sbdconfFile.exists()) {
                sbdconfFile = new File("lv-bin", "sbd.sbconf");
                if (!sbdconfFile.exists()) {
                    sbdconfFile = null;
                }
            }

            try {
                SBDConf sbdconf = sbdconfFile == null ? new SBDConf() : new SBDConf(sbdconfFile);
                ValidationContext ctx = new ValidationContext(sbdconf, false);

                ctx.resolveImportedFields(tt);
            } catch (Exception e) {
                // Any failure while reading the configuration or resolving fields is reported as
                // an underlying StreamBase error carrying the original message.
                throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.getMessage());
            }
    	}
    	// Runs after import resolution so the internal fields are added to the resolved field
    	// list.
    	addExtraFields(tt);
    	StreamBaseTable runtimeTable = new StreamBaseTable(tt.getId(), sbconnPool);
        registerTable(tt, runtimeTable, initialStatus);
    }

    private void registerMetrics() {

        // These two checks only log. Registration below is still attempted, and is skipped only
        // when LVMetrics returns no instance.
        if (!Dtm.isEnabled()) {
            LOG.info("Metrics is disabled because currently not running inside DTM.");
        }
        if (!LiveViewProperties.Metrics.USE_METRICS) {
            LOG.info("Metrics for LiveView is currently disabled because of set property.");
        }

    	LVMetrics metrics = LVMetrics.getInstance();
    	if (metrics != null) {
    		metrics.doNonTableMetricRegistration();
    	}

	}

	/**
	 * Inserts each field at index 0, so the final order is CQSInternalID, CQSSequenceNumber,
	 * CQSErrorCode, then the table's own fields. The table must have a fields element, and every
	 * call inserts three more entries.
	 */
	public static void addExtraFields(TableType tt) {
        List<FieldType> ft = tt.getFields().getField();
        ft.add(0, ConfigUtil.createFieldType("CQSErrorCode", DataTypeType.INT, "Internal data layer error return code"));
        ft.add(0, ConfigUtil.createFieldType("CQSSequenceNumber", DataTypeType.LONG, "Internal data layer sequence number for each newly arrived row"));
        ft.add(0, ConfigUtil.createFieldType("CQSInternalID", DataTypeType.LONG, "Internal LiveView row identifier"));
    }
}
