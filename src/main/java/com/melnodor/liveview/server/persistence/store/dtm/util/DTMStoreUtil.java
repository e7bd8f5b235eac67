package com.melnodor.liveview.server.persistence.store.dtm.util;

import com.kabira.platform.QueryScope;
import com.melnodor.liveview.server.util.Dtm;

/** Helpers of the DTM stores. */
public final class DTMStoreUtil
{
	/** Milliseconds since the epoch, as models keep their dates. */
	public static Long getCurrentTime()
	{
		return System.currentTimeMillis();
	}

	/** The whole cluster when DTM is on, else this node; every service runs in the cluster, so naming some does not narrow it. */
	public static QueryScope getPreferredQueryScope(String... services)
	{
		return Dtm.isEnabled() ? QueryScope.QUERY_CLUSTER : QueryScope.QUERY_LOCAL;
	}
}
