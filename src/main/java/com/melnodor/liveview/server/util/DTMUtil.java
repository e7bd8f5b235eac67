/*
 * Finds the shared ResourceUtilityLock object whose lockName equals the given name, using the
 * ByLockName key and the scope that DTMarket gives for that class.
 */
package com.melnodor.liveview.server.util;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.melnodor.liveview.server.dtmmarket.DTMarket;

public class DTMUtil
{

    public static ResourceUtilityLock lockResourceLoaderInSharedMemory(String lockNameUsedForResourceLoader)
    {
        // Use DTM Market API to lock LDM model
        KeyManager<ResourceUtilityLock> keyManager = new KeyManager<ResourceUtilityLock>();
        KeyQuery<ResourceUtilityLock>  keyQuery = keyManager.createKeyQuery(ResourceUtilityLock.class, "ByLockName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("lockName", lockNameUsedForResourceLoader);
        keyQuery.defineQuery(keyFieldValueList);
        keyQuery.setQueryScope(DTMarket.getInstance().getLDMScope(ResourceUtilityLock.class.getSimpleName()));
        // Returns the single matching object, creating it when none exists, with a write lock
        // taken on it.
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }
}
