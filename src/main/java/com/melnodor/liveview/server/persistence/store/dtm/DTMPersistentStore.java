/*
 * Stores BaseModel objects inside StorageTransactionalModel managed objects. Each create, save,
 * delete, load and query runs in its own named Dtm.nest.run block and finds the managed object
 * through the unique "ById" key on its id field. It then reads or replaces the wrapped baseModel.
 * Subclasses choose the managed class through managedEntityClazz, which needs a public constructor
 * taking a BaseModel, and may override the model conversion and query-scope hooks. Bulk import
 * runs the whole batch in one Dtm.run transaction and applies the SKIP, ABORT or override policy
 * to GUIDs that already exist. Change events and optional activation fire only after that
 * transaction reports success.
 */
package com.melnodor.liveview.server.persistence.store.dtm;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.NonSchemaBasedPersistenceStore;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ImportedBaseModel;
import com.melnodor.liveview.server.persistence.model.StorageTransactionalModel;
import com.melnodor.liveview.server.persistence.store.dtm.util.DTMStoreUtil;
import com.melnodor.liveview.server.util.Box;
import com.melnodor.liveview.server.util.Dtm;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DTMPersistentStore extends NonSchemaBasedPersistenceStore
{
    private static Logger LOGGER = LoggerFactory.getLogger(DTMPersistentStore.class);

    /**
     * Subclasses set this to their managed class. Create and import call its BaseModel constructor
     * reflectively, and every GUID lookup queries this class.
     */
    protected Class<? extends StorageTransactionalModel> managedEntityClazz = StorageTransactionalModel.class;

    /**
     * getStoredTransactionalModel queries a key with this name over an "id" field, so the managed
     * class must define such a key.
     */
    protected static final String KEY_NAME_BY_ID = "ById";

    /**
     * These labels name the transaction block passed to Dtm.nest.run or Dtm.run for each store
     * operation.
     */
    protected enum DTM_OPERATION
    {
        CREATE("Create"),
        MODIFY("Modify"),
        DELETE("Delete"),
        LOAD("Load"),
        QUERY("Query"),
        EXPORT("Export"),
        IMPORT("Import");

        @Override
        public String toString()
        {
            return value;
        }

        private DTM_OPERATION(String value)
        {
            this.value=value;
        }

        private String value;
    }

    public DTMPersistentStore(ResourceType type) { super(type); }

    //Allows to enable store activation control when we import to base store
    public DTMPersistentStore(ResourceType type,boolean activateOnImport) { super(type,activateOnImport); }

    /**
     * Acts as an upsert. A null, blank or unknown GUID creates a new managed object, while a GUID
     * that loadById finds is routed to doSave. The existence check runs in its own LOAD block
     * before the CREATE block starts.
     */
    @Override
    public BaseModel doCreate(BaseModel data) throws LiveViewException {

        //see if we already have object with same ID
        if(data.getGuid() == null || data.getGuid().trim().isEmpty() || loadById(data.getGuid()) == null)
        {
            // This clears the id and stamps the created and modified dates on the caller's object
            // before it is copied into the managed object.
            preCreationRoutine(data);

            return Dtm.nest.run(DTM_OPERATION.CREATE.toString(),()->
             {
                 //create a managed entity object and put STM
                 StorageTransactionalModel stm;
                 // Reflection failures are logged and turned into Transaction.Rollback, which
                 // abandons the CREATE block.
                 try
                 {
                     //call copy constructor
                     stm = managedEntityClazz.getConstructor(BaseModel.class).newInstance(data);
                 }
                 catch (InstantiationException|IllegalAccessException|IllegalArgumentException|InvocationTargetException|NoSuchMethodException|SecurityException e)
                 {
                     LOGGER.warn("Getting access to {} failed",managedEntityClazz.getSimpleName(),e);

                     throw new Transaction.Rollback();
                 }

                 LOGGER.debug("Created {} with ID {}", managedEntityClazz.getSimpleName(), stm.id);

                 // The returned model goes through getBaseModelFromSTM, so subclasses that
                 // override that hook control what callers get back.
                 return getBaseModelFromSTM(stm);
             });
        }

        return doSave(data);
    }

    @Override
    public BaseModel doSave(BaseModel data) throws LiveViewException {

        // A null or empty GUID is rejected before any transaction starts.
        if(data.getGuid() == null || data.getGuid().isEmpty())
        {
            String exceptionState = String.format("Cannot save %s(%s) with null GUID", managedEntityClazz.getSimpleName(),data);
            LOGGER.warn(exceptionState);
            throw LiveViewExceptionType.CANNOT_SAVE_DATA_WITH_NULL_ID.error(exceptionState);
        }

        // The modified date is stamped on the caller's object before the lookup, even when no
        // stored object matches.
        preModificationRoutine(data);

        return Dtm.nest.run(DTM_OPERATION.MODIFY.toString(),()->
        {
            StorageTransactionalModel stm =
                    getStoredTransactionalModel(managedEntityClazz, data.getGuid());
            // A missing object is logged and returns null rather than throwing.
            if (stm == null)
            {
                LOGGER.warn("No {} found with ID {}", managedEntityClazz.getSimpleName(), data.getGuid());
                return null;
            }

            // setBaseModelToSTM replaces the stored model with the caller's object by default; it
            // does not merge fields into the old one.
            LOGGER.debug("Modifying {} with ID {}", managedEntityClazz.getSimpleName(), stm.id);

            //update the object
            setBaseModelToSTM(data, stm);

            LOGGER.debug("Modified {} with ID {}", managedEntityClazz.getSimpleName(), stm.id);

            return getBaseModelFromSTM(stm);
        });
    }

    @Override
    protected void doDelete(String guid) throws LiveViewException {

        // The lookup and the delete run in the same DELETE block, so the object that is found is
        // the one deleted.
        Dtm.nest.run(DTM_OPERATION.DELETE.toString(), () -> {

            LOGGER.debug(String.format("Deleting %s with ID %s", managedEntityClazz.getSimpleName(), guid));

            ManagedObject.delete(getStoredTransactionalModel(managedEntityClazz,guid));

            LOGGER.debug(String.format("Deleted %s with ID %s", managedEntityClazz.getSimpleName(), guid));
        });
    }

    /**
     * Returns null when no object has the GUID; doCreate relies on that null to choose between
     * creating and saving.
     */
    @Override
    public BaseModel loadById(final String guid) throws LiveViewException {

        return Dtm.nest.run(DTM_OPERATION.LOAD.toString(), () -> {

            LOGGER.debug(String.format("Searching %s with ID %s", managedEntityClazz.getSimpleName(), guid));

            StorageTransactionalModel managedObj = getStoredTransactionalModel(managedEntityClazz,guid);
            BaseModel data = null;

            if(managedObj != null)
            {
                data = getBaseModelFromSTM(managedObj);

                LOGGER.debug(String.format("Found %s with ID %s", managedEntityClazz.getSimpleName(), managedObj.id));

            }
            else
            {
                LOGGER.debug(String.format("Not found any %s with ID %s", managedEntityClazz.getSimpleName(),guid));
            }

            return data;
        });
    }

    @Override
    public void start() throws LiveViewException { } //Do nothing

    @Override
    public void stop() throws LiveViewException { } //Do nothing

    /**
     * Numeric ids are not supported by this store; objects are addressed only by GUID.
     */
    @Override
    public void doDelete(long id) throws LiveViewException {
        throw new UnsupportedOperationException();
    }

    //----------------model operations-------------------

    protected BaseModel getBaseModelFromSTM(StorageTransactionalModel stm)
    {
        // Each read path (create, save, load, searchAll) returns through this hook. By default it
        // returns the stored reference itself, and subclasses override it together with
        // setBaseModelToSTM.
        return stm.baseModel;
    }

    protected void setBaseModelToSTM(BaseModel baseModel,StorageTransactionalModel stm)
    {
        // This is the write counterpart used by doSave and by the override branch of importdata.
        stm.baseModel = baseModel;
    }

    //--------------------helper methods-----------------------

    //no-op by default
    protected void registerManagedServices(String ... services) {}

    /**
     * Walks the whole extent of clazz in the given scope under a read lock and converts each
     * object through getBaseModelFromSTM. An empty extent yields an empty list.
     */
    protected List<BaseModel> searchAll(Class clazz,QueryScope scope)
    {
        return Dtm.nest.run(DTM_OPERATION.QUERY.toString(),() ->
        {
            Iterable<StorageTransactionalModel> itr = ManagedObject.extent(clazz,scope, LockMode.READLOCK);

            Iterator<StorageTransactionalModel> iterator = itr.iterator();

            List<BaseModel> tempData = new ArrayList<>();

            while (iterator.hasNext())
            {
                tempData.add(getBaseModelFromSTM(iterator.next()));
            }

            return tempData;
        });
    }

    protected StorageTransactionalModel getStoredTransactionalModel(Class<? extends StorageTransactionalModel> clazz,String idForManagedEntity)
    {
        // This builds a one-entry key map, {"id": guid}, and queries the ById key using the
        // default preferred scope with no services.
        Map<String,Object> keyValues = new HashMap<>();
        keyValues.put("id",idForManagedEntity);
        return searchUniqueSTM(clazz, KEY_NAME_BY_ID, keyValues, preferredQueryScopeInTransaction());
    }

    protected <T> KeyQuery<? extends StorageTransactionalModel> makeQuery(Class<? extends StorageTransactionalModel> clazz
            ,String keyName,Map<String,Object> keyValues,QueryScope queryScope)
    {
        // Each map entry becomes a field/value pair in the key query, so the map must name exactly
        // the fields of the key called keyName. The final cast adapts the query's generic type to
        // the StorageTransactionalModel bound.
        KeyManager<T> keyManager = new KeyManager();
        KeyQuery<T> keyQuery = keyManager.createKeyQuery(clazz, keyName);
        keyQuery.setQueryScope(queryScope);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyValues.entrySet().stream().forEach((entry) -> {
            keyFieldValueList.add(entry.getKey(),entry.getValue());
        });

        keyQuery.defineQuery(keyFieldValueList);

        return (KeyQuery<? extends StorageTransactionalModel>)keyQuery;
    }

    protected StorageTransactionalModel searchUniqueSTM(Class<? extends StorageTransactionalModel> clazz
            ,String keyName,Map<String,Object > keyValues,QueryScope queryScope)
    {
        // This expects at most one match and is meant for unique keys such as ById. It takes a
        // read lock on the result.
        return makeQuery(clazz,keyName,keyValues,queryScope).getSingleResult(LockMode.READLOCK);
    }

    protected Iterable<? extends StorageTransactionalModel> searchSTMs(Class<? extends StorageTransactionalModel> clazz
            ,String keyName,Map<String,Object> keyValues,QueryScope queryScope)
    {
        // This uses the same query as searchUniqueSTM but returns every match under a read lock,
        // for keys that are not unique.
        return makeQuery(clazz,keyName,keyValues,queryScope).getResults(LockMode.READLOCK);
    }

    /**
     * The id is cleared and createdDate is set, then preModificationRoutine sets modifiedDate. The
     * two dates therefore come from separate getCurrentTime calls.
     */
    protected BaseModel preCreationRoutine(BaseModel data)
    {
        data.setCreatedDate(DTMStoreUtil.getCurrentTime());
        data.setId(null);
        preModificationRoutine(data);
        return data;
    }

    protected BaseModel preModificationRoutine(BaseModel data)
    {
        data.setModifiedDate(DTMStoreUtil.getCurrentTime());
        return data;
    }

    /**
     * The whole batch runs in one IMPORT transaction, so any failure rolls back every item. For
     * each item the id is cleared, the GUID is validated and looked up, and then one of three
     * things happens. An existing GUID is skipped under SKIP, aborts the batch under ABORT, or is
     * otherwise overwritten and recorded as UPDATE. A new GUID is constructed and recorded as ADD.
     */
    @Override
    public DataStatus importdata(List<BaseModel> dataToImport, ServerUtilityDataProvider.DATA_POLICY policy)
    {

        boolean isActivateOnImport = super.isActivateOnImport();
        // The ADD and UPDATE records are used only after a successful commit; after a rollback
        // they are discarded.
        Set<ImportedBaseModel> newCreations = new HashSet<>();
        //Box to get the return data status value from lambda expression
        Box<DataStatus> dataStatus = new Box<>();

        //start  DTM transaction
        DataStatus ds = Dtm.run(DTM_OPERATION.IMPORT.toString(), () -> {

            LOGGER.info(String.format("Bulk import operation for '%s' started", type));

            try
            {
                Iterator<BaseModel> baseModelIterator = dataToImport.iterator();

                //iterate entities to import
                while (baseModelIterator.hasNext())
                {
                    StorageTransactionalModel stm = null;

                    BaseModel baseModel = baseModelIterator.next();

                    baseModel.setId(null);
                    String guid = baseModel.getGuid();

                    //validate GUID
                    Util.validateGUID(guid);

                    String resourceIdentifier = baseModel.getType().getExportableName();


                    stm = getStoredTransactionalModel(managedEntityClazz,baseModel.getGuid());

                    //check model already exist with same GUID
                    if (stm != null)
                    {

                        //perform SKIP OPERATION i.e. need not to import it
                        if (ServerUtilityDataProvider.DATA_POLICY.SKIP == policy)
                        {
                            LOGGER.debug(String.format("'%s' with GUID '%s' already exists,skipping as per the 'SKIP' policy",
                                    resourceIdentifier, guid));

                            continue;
                        }

                        //perform ABORT operation i.e. need to abort entire import session at the first duplicate GUID occurrence from incoming
                        if (ServerUtilityDataProvider.DATA_POLICY.ABORT == policy)
                        {
                            String message = String.format("'%s' with GUID '%s' already exists, so aborting complete import as per the 'ABORT' policy",
                                    resourceIdentifier, guid);
                            LOGGER.warn(message);

                            dataStatus.value = DataStatus.INSTANCE(DataStatus.STATUS.ABORT,message);

                            // The ABORT status is stored in the box before rolling back. The
                            // rollback undoes the overrides and creations already made earlier in
                            // this loop, and the catch below leaves a status that is already set.
                            throw new Transaction.Rollback();
                        }

                        //let it override
                        LOGGER.debug(String.format("Overriding existing entity for '%s' with GUID '%s' as per the 'OVERRIDE' policy",
                                resourceIdentifier, guid));

                        //these are updates
                        newCreations.add(new ImportedBaseModel(stm.baseModel,baseModel, ImportedBaseModel.STATE.UPDATE));

                        //set base model to STM
                        setBaseModelToSTM(baseModel, stm);

                        // An overridden item keeps its existing managed object with only the
                        // baseModel swapped; the previous model is kept in the UPDATE record.
                        continue;
                    }

                    LOGGER.debug(String.format("Importing the entity '%s' with GUID '%s' ", resourceIdentifier,guid));

                    //call copy constructor
                    stm = managedEntityClazz.getConstructor(BaseModel.class).newInstance(baseModel);

                    // The managed object was created by the constructor call above, and the local
                    // stm is not used again.
                    newCreations.add(new ImportedBaseModel(null,baseModel, ImportedBaseModel.STATE.ADD));

                    LOGGER.debug(String.format("Imported the entity '%s' with GUID '%s' ", resourceIdentifier,guid));
                }

                LOGGER.info(String.format("Bulk import operation for '%s' completed with success", type));

                return DataStatus.SUCCESS_INSTANCE();
            }
            catch (InstantiationException|IllegalAccessException|IllegalArgumentException|InvocationTargetException|NoSuchMethodException|SecurityException|LiveViewException e)
            {
                // A LiveViewException from validateGUID also lands here, so one invalid GUID rolls
                // back the whole batch with an ERROR status.
                String message = String.format("Importing data for '%s' failed. Cause: '%s' ", type,e.getMessage());
                LOGGER.info(message);

                // This keeps a status that was already recorded in the box instead of replacing
                // it.
                if(dataStatus.value == null)
                {
                    dataStatus.value = DataStatus.INSTANCE(DataStatus.STATUS.ERROR,message);
                }

                throw new Transaction.Rollback();
            }
        });

        // When the transaction rolled back, ds is null, so the ABORT or ERROR status recorded in
        // the box is returned instead.
        if (ds == null)
        {
            ds = dataStatus.value;
        }

        //Propagate before activation of newly imported resources
        if (ds.getStatus() == DataStatus.STATUS.SUCCESS)
        {
            //fired outside the transaction
            super.handleFire(newCreations);

            // The activateOnImport flag was read before the transaction. Activation happens only
            // on success and only for stores constructed with that flag set.
            if(isActivateOnImport)
            {
                com.melnodor.liveview.server.core.Util.activateResources(newCreations);
            }
        }

        return ds;
    }

    /**
     * Any service names are passed to DTMStoreUtil; with none, its default preferred scope is
     * returned.
     */
    protected QueryScope preferredQueryScopeInTransaction(String ... services)
    {
        return DTMStoreUtil.getPreferredQueryScope(services);
    }

    /**
     * Equivalent to preferredQueryScopeInTransaction called with no services.
     */
    @Deprecated
    protected QueryScope preferredQueryScope()
    {
        return preferredQueryScopeInTransaction();
    }

    @Override
    public String toString() {
        return String.format("Store for '%s' of type '%s'", type.toString(),"TRANSACTIONAL_MEMORY");
    }
}
