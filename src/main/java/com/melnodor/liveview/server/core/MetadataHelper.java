package com.melnodor.liveview.server.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.PersistentStoreFactory;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * This is a (nearly) generic class that will import and export to/from JSON
 * any LiveView metadata that is managed by a persistent store factory.
 *
 * To enable this metadata service in your Server, create it and call
 * {@link #registerExportableResources(Map)} after constructing each
 * {@link PersistentStoreFactory}. 
 */
public class MetadataHelper {
    /**
     * Maps each exportable name to a single resource type and the factory that handles it.
     */
    private Map<String, Map<ResourceType,PersistentStoreFactory>> exportableName_ResourceType = new HashMap<>();
    private ObjectMapper mapper = new ObjectMapper();

    private static final Logger LOG = LoggerFactory.getLogger(MetadataHelper.class);
    private static final String CONST_LVWEB = "lvweb";

    public MetadataHelper(){
        // Pretty-prints every JSON string this class returns, for both export and import status.
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
    }
    
    /**
     * Export the data from the registered factories
     * @return exportableResource to JSON
     * @throws LiveViewException
     */
    public synchronized String exportData(Set<String> resourceTypes) throws LiveViewException{

        Map<String, JsonNode> results = new HashMap<>();

        // Works on a copy because lvweb expansion and validation both modify the set they are
        // given, and the caller's set must stay unchanged.
        Set<String> requestedResources = new HashSet<>(resourceTypes);

        // An empty request exports everything registered and skips validation. With nothing
        // registered, the result is an empty JSON object.
        if (requestedResources.size() == 0){
            //empty set of requested resources result in gathering everything that is registered with us
            requestedResources.addAll(exportableName_ResourceType.keySet());
        } else {
            // expand lvweb and ensure there are no unknown resources.
            replaceLVWebResources(requestedResources);
            // Runs after expansion, so lvweb itself is never checked. If only alerts and
            // workspaces are registered, lvweb expands to nothing and validation fails on an empty
            // set.
            validateOurCapabilityAgainstRequestedResources(requestedResources);
        }

        Map<PersistentStoreFactory, Set<ResourceType>> thingsToBeExported = getTheFactoryAndResourceMappingForExport(requestedResources);

        Iterator<Map.Entry<PersistentStoreFactory, Set<ResourceType>>> entries = thingsToBeExported.entrySet().iterator();

        while (entries.hasNext()){
            Map.Entry<PersistentStoreFactory, Set<ResourceType>> entry = entries.next();
            // Results are keyed by exportable name, so a later factory in this loop would
            // overwrite an equal name from an earlier one.
            entry.getKey().exportMetaData(entry.getValue()).entrySet().stream().forEach(exported -> results.put(exported.getKey().getExportableName(),exported.getValue()));
        }

        return standardJson(results);
    }

    /**
     *  @return JSON with the status of the data that was imported, keyed by the exportable name of each resource type.
     *
     * @param resourceTypes the resourceTypes to import
     * @param dataPolicyName Action when infrastructure already exists in persistence store for a given resource
     * @param jsonData - JSON data from which all resource data is to be imported from.
     *
     * @throws LiveViewException
     */
    public synchronized String ImportData(Set<String> resourceTypes, String dataPolicyName, String jsonData) throws LiveViewException {
        JsonNode allData = null;
        Map<ResourceType, DataStatus> resourceDataStatus;

        // Null or whitespace-only input is rejected before parsing.
        if (jsonData == null || jsonData.trim().isEmpty()){
            throw LiveViewExceptionType.EMPTY_JSON_DATA.error();
        }
        try {
            allData = mapper.readTree(jsonData);
        } catch (IOException e) {
            throw LiveViewExceptionType.JSON_DATA_IMPORT_ERROR.error(e, e.getMessage());
        }

        ServerUtilityDataProvider.DATA_POLICY dataPolicyToBeUsed = ServerUtilityDataProvider.DATA_POLICY.getPolicyFromValue(dataPolicyName);

        Set<String> requestedResources = new HashSet<>();

        // A null type set is treated the same as an empty one.
        if (resourceTypes != null) {
            requestedResources.addAll(resourceTypes);
            replaceLVWebResources(requestedResources);
        }

        /**
         * If the resourceTypes is empty, then import whatever is available in the incoming JSON data.
         * If the data contains information about resources that are unknown to us at this moment, then
         * those resources are rejected.
         */
        if (requestedResources.size() == 0){
            // With no requested types, every top-level key of the document is requested, so any
            // unregistered key fails the whole import. A document with no fields, such as an
            // array, requests nothing and fails validation as empty.
            Iterator<String> topLevelFields = allData.fieldNames();
            while (topLevelFields.hasNext()){
                requestedResources.add(topLevelFields.next());
            }
            LOG.info(String.format("No resources mentioned in the import request, so trying to import all the available data for resources: '%s'", requestedResources));
        }

        // Must run before the mapping step, which looks up every name in the registry and cannot
        // handle an unknown one.
        validateOurCapabilityAgainstRequestedResources(requestedResources);

        Map<PersistentStoreFactory, Map<ResourceType,JsonNode>> thingsToBeImported = getTheFactoryAndResourceMappingForImport(requestedResources,allData);

        Iterator<Map.Entry<PersistentStoreFactory, Map<ResourceType,JsonNode>>> entries = thingsToBeImported.entrySet().iterator();

        resourceDataStatus = new HashMap<>();

        while (entries.hasNext()){
            Map.Entry<PersistentStoreFactory, Map<ResourceType,JsonNode>> entry = entries.next();
            // Factories run one after another. If a later one throws, this method leaves the
            // imports of earlier factories in place.
            resourceDataStatus.putAll(entry.getKey().importMetaData(entry.getValue(), dataPolicyToBeUsed));
        }

        LOG.debug(String.format("Data import report: %s",resourceDataStatus));

        return standardJson(getExportableNameAndDataStatus(resourceDataStatus));
    }

    /**
     * This is how to register the exportableResources
     *
     * @param factoryAndTheirResources
     */
    public synchronized void registerExportableResources(Map<PersistentStoreFactory, Set<ResourceType>> factoryAndTheirResources){
        factoryAndTheirResources.keySet().stream().forEach(factory ->
                factoryAndTheirResources.get(factory).stream().forEach(resource-> {
                    Map<ResourceType, PersistentStoreFactory> res_factory = new HashMap<>();
                    res_factory.put(resource, factory);
                    // a later registration of the same exportable name replaces the earlier one
                    exportableName_ResourceType.put(resource.getExportableName(), res_factory);
                }));
    }

    /**
     * This will return the PersistenceStoreFactory to ResourceType relationship that this service knows about.
     *
     * @param requestedResources
     * @return
     */
    private Map<PersistentStoreFactory, Set<ResourceType>> getTheFactoryAndResourceMappingForExport(Set<String> requestedResources) {
        Map<PersistentStoreFactory, Set<ResourceType>> thingsUnderConsideration = new HashMap<>();
        Iterator<String> strIter = requestedResources.iterator();

        while (strIter.hasNext()){
            String exportableName = strIter.next();
            Map<ResourceType,PersistentStoreFactory> readyForExportingOrImporting = exportableName_ResourceType.get(exportableName);
            // Each inner map is built with exactly one entry at registration, so findFirst always
            // finds it. An unregistered name gets null here, which is why names are validated
            // first.
            ResourceType resourceType = readyForExportingOrImporting.keySet().stream().findFirst().get();
            PersistentStoreFactory factory = readyForExportingOrImporting.get(resourceType);

            // Groups the types by factory, so each factory gets a single export call.
            if (thingsUnderConsideration.get(factory) != null){
                thingsUnderConsideration.get(factory).add(resourceType);
            }
            else {
                Set<ResourceType> resourceSet = new HashSet<>();
                resourceSet.add(resourceType);
                thingsUnderConsideration.put(factory,resourceSet);
            }
        }

        return thingsUnderConsideration;
    }

    private Map<PersistentStoreFactory, Map<ResourceType,JsonNode>> getTheFactoryAndResourceMappingForImport(Set<String> requestedResources, JsonNode jsonNode) throws LiveViewException {
        Map<PersistentStoreFactory, Map<ResourceType,JsonNode>> thingsUnderConsideration = new HashMap<>();
        Iterator<String> strIter = requestedResources.iterator();
        while (strIter.hasNext()){
            String strResourceName = strIter.next();
            // A missing key gives null and stops the import before any factory runs. A key whose
            // value is JSON null is still passed on to the factory.
            JsonNode nodeForResource = jsonNode.get(strResourceName);
            if (nodeForResource == null){
                throw LiveViewExceptionType.MISSING_JSON_DATA_ERROR.error(strResourceName);
            }
            Map<ResourceType,PersistentStoreFactory> readyForExportingOrImporting = exportableName_ResourceType.get(strResourceName);
            ResourceType resourceType = readyForExportingOrImporting.keySet().stream().findFirst().get();
            PersistentStoreFactory factory = readyForExportingOrImporting.get(resourceType);
            // Groups the JSON by factory, so each factory gets a single import call with all of
            // its types.
            if (thingsUnderConsideration.get(factory) != null){
                thingsUnderConsideration.get(factory).put(resourceType,nodeForResource);
            }
            else {
                Map<ResourceType,JsonNode> resource_jsonNode = new HashMap<>();
                resource_jsonNode.put(resourceType,nodeForResource);
                thingsUnderConsideration.put(factory, resource_jsonNode);
            }
        }
        return thingsUnderConsideration;
    }

    private String standardJson(Object object) throws LiveViewException {
        String jsonResults = "";

        try {
            jsonResults = mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // The serialization exception is not passed on. Only the LiveView error reaches the
            // caller.
            throw LiveViewExceptionType.UNABLE_TO_PREPARE_JSON_RESPONSE.error();
        }

        return jsonResults;
    }

    private void validateOurCapabilityAgainstRequestedResources(Set<String> requested) throws LiveViewException {
        // Reached on import when the JSON has no top-level fields, or on export when lvweb expands
        // to nothing.
        if(requested.isEmpty()){
            String emptyException = "Didn't find any resource to import.";
            LOG.warn(emptyException);
            throw LiveViewExceptionType.UNKNOWN_REQUESTED_RESOURCES.error(emptyException);
        }

        boolean canWeHandleAllThingsThatAreAskedFor = exportableName_ResourceType.keySet().containsAll(requested);

        if (! canWeHandleAllThingsThatAreAskedFor){
            String youRequested = StringUtils.join(requested,',');
            // Strips the known names from the set, leaving only the unknown ones for the message.
            // Callers always pass their own copy, so no request set is altered.
            requested.removeAll(exportableName_ResourceType.keySet());
            String unknownResources = StringUtils.join(requested, ',');
            String exceptionMessage = String.format("We are not aware of '%s' from the list of requested resources '%s'",unknownResources, youRequested);
            LOG.warn(exceptionMessage);
            throw LiveViewExceptionType.UNKNOWN_REQUESTED_RESOURCES.error(exceptionMessage);
        }
    }

    private Map<String, DataStatus> getExportableNameAndDataStatus(Map<ResourceType,DataStatus> resourceToStatus){
        Map<String, DataStatus> nameToStatus = new HashMap<>();
        // Two resource types with the same exportable name collapse into one entry here.
        resourceToStatus.keySet().stream().forEach(resourceKey -> nameToStatus.put(resourceKey.getExportableName(),resourceToStatus.get(resourceKey)));

        return nameToStatus;
    }

    /**
     * lvweb is a special resource name. When requested, it is replaced by every registered
     * resource except alerts and workspaces.
     */
    private Set<String> replaceLVWebResources(Set<String> requestedResources){
        // Matches lvweb in any letter case, so "LVWeb" expands too. Only the first matching
        // spelling is removed afterwards.
        Optional<String> optionalString = requestedResources.stream().filter(s -> CONST_LVWEB.equalsIgnoreCase(s)).findFirst();
        if (optionalString.isPresent()) {
            // The alert and workspace names are compared without regard to case.
            exportableName_ResourceType.keySet().stream().
                filter(s -> !s.equalsIgnoreCase(LDMResources.ALERT.getExportableName())   &&
                !s.equalsIgnoreCase(LDMResources.WORKSPACE.getExportableName()) ).forEach(s -> requestedResources.add(s));

            optionalString.ifPresent(s -> requestedResources.remove(s));
        }


        return requestedResources;
    }

}
