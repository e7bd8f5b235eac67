/*
 * Supplies metadata text from a configured folder or, when no folder is set, from server
 * resources, accepting plain or gzip-compressed files. getMetadata picks the file name: a
 * configured name is read directly, otherwise lvmetadata.json is tried first and resources.json
 * second, with a warning when the older name is used. readFile locates the file and applies the
 * .gz fallback, and readCompressedMetadata decompresses it. When no candidate file is found, an
 * empty string is returned.
 */
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.plugin.MetadataProvider;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.org.apache.commons.io.FileUtils;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveViewMetaDataProvider implements MetadataProvider {

    private static final Logger LOG = LoggerFactory.getLogger(LiveViewMetaDataProvider.class);

    public LiveViewMetaDataProvider() {
    }

    @Override
    public String getMetadata() throws LiveViewException {
        String file_resources_json = "resources.json";
        String file_lv_metadata_json = "lvmetadata.json";
        
        // A null path means the files are looked up as server resources instead of on disk.
        String path = LiveViewProperties.SecondaryStorage.RESOURCE_FILE_LOCATION_FOR_INITIALIZING_STORE;
        String fileName = LiveViewProperties.SecondaryStorage.RESOURCE_FILE_FOR_INITIALIZING_STORE;

        boolean triedOldDefaultName = false; // set when falling back from the new default name to the old one
        String newDefaultFileNotFound = null;
        try {
            if (fileName == null) {
                LOG.debug("No explicit file name set for metadata resources");
                fileName = file_lv_metadata_json;
                // A missing lvmetadata.json, or a path that is not a directory, falls through to
                // resources.json, while any other LiveViewException is rethrown. With an invalid
                // path the second attempt hits the same directory check, and that error is not
                // caught below.
                try {
                    return readFile(path, fileName);
                } catch (ResourceNotFoundException e) {
                    newDefaultFileNotFound = e.getMessage();
                } catch (LiveViewException e) {
                    if (e.getErrorType() == LiveViewExceptionType.CONFIGURED_RESOURCE_PATH_INVALID) {
                        // we might be using older location
                    } else {
                        throw e;
                    }
                }

                triedOldDefaultName = true;
                fileName = file_resources_json;

            }

            String reading = readFile(path, fileName);
            if (triedOldDefaultName) { // lvmetadata.json was not read, resources.json was used instead
                LOG.warn("Default LiveView metadata file name is changed from '{}' to '{}', please use the new name.", file_resources_json, file_lv_metadata_json);
            }

            return reading;
        } catch (ResourceNotFoundException resourceNotFoundException) {
            // When both default names are missing, the message from the lvmetadata.json miss is
            // preferred. For an explicitly configured name, only its own miss is reported.
            String msg = String.format("First node in the cluster and no metadata files found: %s", newDefaultFileNotFound != null && !newDefaultFileNotFound.isEmpty() ? newDefaultFileNotFound : resourceNotFoundException.getMessage());
            LOG.info(msg);
            return "";
        } catch (IOException e) {
            // The error names whichever file was being attempted when reading failed.
            throw LiveViewExceptionType.ERROR_READING_FILE.error(e, fileName, e.getMessage());
        }
    }

    private String readFile(String basePath, String fileName) throws ResourceNotFoundException, LiveViewException, IOException {
        // Without a base path, a .gz name is read as a stream and decompressed. Any other name is
        // read as text, falling back to the same name plus .gz when that resource is missing.
        if (basePath == null) {
            LOG.debug("No base path provided. Searching for '{}' as resource", fileName);
            if (fileName.endsWith(".gz")) {
                InputStream in = SpringUtil.getLiveViewServer().readResourceStream(fileName);
                return readCompressedMetadata(in);
            }

            try {
                return SpringUtil.getLiveViewServer().readResource(fileName);
            } catch (ResourceNotFoundException e) {
                InputStream in = SpringUtil.getLiveViewServer().readResourceStream(fileName + ".gz");
                return readCompressedMetadata(in);
            }
        }
        
        File resourceDir = new File(basePath);
        // A configured path that is not an existing directory is an error, which getMetadata uses
        // to fall back to the old default name.
        if (!resourceDir.isDirectory()) {
            throw LiveViewExceptionType.CONFIGURED_RESOURCE_PATH_INVALID.error(basePath);
        }
        File resourceFile = new File(resourceDir, fileName);
        boolean compressed = false;
        if (fileName.endsWith(".gz")) {
            compressed = true;
        }
        // A missing plain file falls back to its .gz form, e.g. lvmetadata.json then
        // lvmetadata.json.gz. A missing .gz name has no further fallback, and the exception names
        // the requested file, not the .gz variant.
        if (!resourceFile.exists()) {
            //fallback to compressed file
            if (compressed) {
                throw new ResourceNotFoundException(fileName);
            }
            resourceFile = new File(resourceDir, fileName + ".gz");
            if (!resourceFile.exists()) {
                throw new ResourceNotFoundException(fileName);
            }
            compressed = true;
        }
        LOG.info("Reading file '{}' to source metadata", resourceFile.getAbsolutePath());
        if (!compressed) {
            return FileUtils.readFileToString(resourceFile);
        }
        InputStream in = new FileInputStream(resourceFile);
        return readCompressedMetadata(in);
    }

    String readCompressedMetadata(InputStream in) throws IOException {
        StringBuilder ret = new StringBuilder();
        // Both streams are closed by try-with-resources, including the caller's stream when
        // reading fails. Lines are decoded with the platform default charset and joined with their
        // line terminators removed.
        try (InputStream compressedIn = in;
                BufferedReader decompressedIn = new BufferedReader(new InputStreamReader(new GZIPInputStream(compressedIn)))) {
            while (true) {
                String line = decompressedIn.readLine();
                if (line == null) {
                    return ret.toString();
                }
                ret.append(line);
            }
        }
    }
}
