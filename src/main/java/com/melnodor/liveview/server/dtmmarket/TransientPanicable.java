package com.melnodor.liveview.server.dtmmarket;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.liveview.server.util.Dtm;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A managed object owned by one node; it is stale once that node's LDMServer is gone. */
public abstract class TransientPanicable extends ManagedObject
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TransientPanicable.class);

	/** The node that made this object. */
	public String ownerNode = Dtm.getNodeName().orElse(null);

	/**
	 * Checks that the owning node is still in the cluster. For a stale object it throws
	 * IllegalStateException, or with panic set logs the panic and returns, leaving the caller to delete it.
	 */
	public void tryPanic(boolean panic)
	{
		for (LDMServer s : ManagedObject.extent(LDMServer.class, QueryScope.QUERY_CLUSTER, LockMode.NOLOCK)) {
			if (Objects.equals(s.ownerNode, ownerNode)) {
				return;
			}
		}
		if (!panic) {
			throw new IllegalStateException(String.format("%s of node '%s' is stale: the node is gone", getClass().getSimpleName(), ownerNode));
		}
		LOGGER.warn("{} of gone node '{}' panics", getClass().getSimpleName(), ownerNode);
	}
}
