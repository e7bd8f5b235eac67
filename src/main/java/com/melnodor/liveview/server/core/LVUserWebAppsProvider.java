/*
 * Deploys web apps found in several monitored folders through Jetty's WebAppProvider, letting only
 * one copy per file name deploy. The filename filter records, for each accepted name, which
 * folder's copy wins and which copies are skipped. fileAdded consults these two maps, so only the
 * winning file reaches normal deployment, and files in neither map are silently ignored.
 */
package com.melnodor.liveview.server.core;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.util.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LVUserWebAppsProvider extends WebAppProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(LVUserWebAppsProvider.class);

    /**
     * File name to the copy chosen for deployment.
     */
    private Map<String, File> deployableApps;

    /**
     * Skipped copy to the copy that won over it.
     */
    private Map<File, File> skippedApps;

    public LVUserWebAppsProvider(int webAppScanInterval, List<File> folders) throws MalformedURLException, IOException {


        // At least one folder is required. Folders are monitored by canonical path, and their
        // order here decides precedence.
        if (folders == null || folders.size() == 0) {
            throw new IllegalArgumentException();
        }

        setExtractWars(true);
        updateDefaultDescriptor();

        List<Resource> monitoredResources = new ArrayList<>(folders.size());
        for (File folder : folders) {
            monitoredResources.add(Resource.newResource(folder.getCanonicalFile()));
        }
        setMonitoredResources(monitoredResources);

        setFilenameFilter(new LVUserWebAppFilter());

        deployableApps = new HashMap<>();
        skippedApps = new HashMap<>();
    }

    @Override
    protected void fileAdded(String filename) throws Exception {

        File file = new File(filename);
        if (deployableApps.values().contains(file)) {
            LOGGER.info("Deploying {}...", filename);
            super.fileAdded(filename);
        } else if (skippedApps.containsKey(file)) {
            LOGGER.info("Skipping deploying {}...", filename);
        }
    }

    private class LVUserWebAppFilter extends WebAppProvider.Filter {

        @Override
        public boolean accept(File dir, String name) {
            boolean accept = super.accept(dir, name);
            if (accept) {
                File appFile = new File(dir, name);

                // The first copy seen of a name is taken as is. A copy from another folder
                // replaces it only if that folder comes earlier in the monitored list. For
                // example, with folders [A, B], if a.war is seen in B and then in A, A's copy
                // becomes deployable and B's is skipped.
                File previousAppFile = deployableApps.get(name);
                if (previousAppFile == null) {
                    deployableApps.put(name, appFile);
                } else {

                    File previousAppDir = previousAppFile.getParentFile();
                    if (!dir.equals(previousAppDir)) {
                        // an app with the same name in an earlier monitored folder takes precedence
                        if (LVUserWebAppsProvider.this
                                .getMonitoredResources().indexOf(Resource.newResource(dir)) 
                                < LVUserWebAppsProvider.this
                                .getMonitoredResources().indexOf(Resource.newResource(previousAppDir))) {
                            deployableApps.put(name, appFile);
                            skippedApps.put(previousAppFile, appFile);
                        } else {
                            skippedApps.put(appFile, previousAppFile);
                        }
                    }

                }

                // Every file the base filter accepts is still returned so the scanner reports it;
                // the choice between copies is applied in fileAdded.
                return true;
            } else {
                return false;
            }
        }

        private LVUserWebAppFilter() {
        }
    }

    private void updateDefaultDescriptor() {
        // The defaults descriptor is looked up as a resource next to this class, and the assert
        // only runs when assertions are enabled.
        URL url = this.getClass().getResource(_WEB_DEFAULTS);
        assert url != null : "Could not find "+_WEB_DEFAULTS;
        this.setDefaultsDescriptor(url.toExternalForm());
    }

    private static String _WEB_DEFAULTS = "webdefault.xml";
}
