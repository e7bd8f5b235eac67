package com.melnodor.liveview.server.dtmmarket;

import java.util.function.BiFunction;

/** The market object of one node, one per node in the cluster; its presence says that the node is in the cluster. */
public class LDMServer extends TransientPanicable
{
	/** DTMarket passes the node's URI and a responder; nothing in this server reads them back. */
	public LDMServer(String uri, BiFunction<String, String, String> responder)
	{
	}

	/** Builds the provider of one kind that each node adds to the market. */
	public interface ProviderBuilder<T extends TransientPanicable>
	{
		T build(LDMServer market);

		Class<T> getExtender();
	}
}
