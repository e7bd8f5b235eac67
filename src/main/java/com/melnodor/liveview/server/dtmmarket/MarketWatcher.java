/*
 * Runs a daemon thread, started by the constructor, that checks the cluster once a second. Each
 * pass reads the owner node of every LDMServer in the cluster without locks, inside a Dtm.run
 * call, and diffs the result against the previous pass.
 */
package com.melnodor.liveview.server.dtmmarket;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.liveview.server.util.Dtm;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/** Reports the node names of LDMServer objects as they come (onAdd) and go (onRm), checking every second. */
public class MarketWatcher
{
	private static final long PERIOD_MILLIS = 1000;

	public MarketWatcher(Consumer<String> onAdd, Consumer<String> onRm)
	{
		Thread t = new Thread(() -> watch(onAdd, onRm), "MarketWatcher");
		t.setDaemon(true);
		t.start();
	}

	private void watch(Consumer<String> onAdd, Consumer<String> onRm)
	{
		Set<String> known = new HashSet<>();
		try {
			while (true) {
				Set<String> now = Dtm.run("MarketWatcher", () -> {
					Set<String> nodes = new HashSet<>();
					ManagedObject.extent(LDMServer.class, QueryScope.QUERY_CLUSTER, LockMode.NOLOCK).forEach(s -> nodes.add(s.ownerNode));
					return nodes;
				});
				// The first pass reports every present node through onAdd. A node with several
				// LDMServer objects is reported once, and interruption ends the loop.
				now.stream().filter(n -> !known.contains(n)).forEach(onAdd);
				known.stream().filter(n -> !now.contains(n)).forEach(onRm);
				known.clear();
				known.addAll(now);
				Thread.sleep(PERIOD_MILLIS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
