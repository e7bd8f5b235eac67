package com.melnodor.liveview.server.util;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;

/** Shared lock object, one per name; write-locking it in a transaction serializes the holders cluster-wide. */
@Key(name = "ByLockName")
public class ResourceUtilityLock extends ManagedObject
{
	public String lockName;
}
