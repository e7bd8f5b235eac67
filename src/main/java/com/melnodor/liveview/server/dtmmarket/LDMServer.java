package com.melnodor.liveview.server.dtmmarket;

import java.util.function.BiFunction;

/** The market object of one node, one per node in the cluster: its LiveView URI and a responder for requests to it. */
public class LDMServer extends TransientPanicable
{
	public String uri;
	private final transient BiFunction<String, String, String> responder;

	public LDMServer(String uri, BiFunction<String, String, String> responder)
	{
		this.uri = uri;
		this.responder = responder;
	}

	/** Answers a request (function name and argument) sent to this node. */
	public String respond(String function, String argument)
	{
		return responder.apply(function, argument);
	}

	/** Builds the provider of one kind that each node adds to the market. */
	public interface ProviderBuilder<T extends TransientPanicable>
	{
		T build(LDMServer market);

		Class<T> getExtender();
	}
}
