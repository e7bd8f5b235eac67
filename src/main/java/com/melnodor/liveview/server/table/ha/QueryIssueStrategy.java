/*
 * Chooses the remote table a new query is sent to, and which running queries move when a server
 * joins. Implementations are set up through init before use. Balanced picks the table with the
 * fewest live and reserved queries; BalancedStickySessions first narrows the choice to tables that
 * already hold the caller's session. PreferredServer picks randomly among configured preferred
 * servers and falls back to sticky balancing when none is in the list.
 */
package com.melnodor.liveview.server.table.ha;

import com.melnodor.liveview.server.table.plugin.TableProviderParameters;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Interface describing how to select which server to issue a query to.
 */
public interface QueryIssueStrategy {
	default void init(TableProviderParameters parameters) {}

	RemoteTable issueQuery(String table, String sessionID, List<RemoteTable> serverList);		
	List<RunningQuery> serverAdded(String server, String table, List<RunningQuery> outstandingQueries);

	public static class Balanced implements QueryIssueStrategy {
		private boolean failover = false;
		
		@Override
		public void init(TableProviderParameters parameters) {
			// Only the value "true" (any case) turns on rebalancing; the default "false" makes
			// serverAdded move nothing.
			failover = parameters.getString("force-balanced", "false").equalsIgnoreCase("true");
		}

		@Override
		public RemoteTable issueQuery(String table, String sessionID, List<RemoteTable> serverList) {
			assert (serverList != null);
			// These asserts only run with assertions enabled; given an empty list, the get() below
			// throws NoSuchElementException.
			assert (serverList.size() > 1);
			return sortBalancedFromStream(serverList.stream()).get();
		}

		protected Optional<RemoteTable> sortBalancedFromStream(Stream<RemoteTable> stream) {
			// minBy keeps the earlier element on a tie, so among tables with equal counts the
			// first in stream order wins.
			return stream.collect(Collectors.minBy((a,b) -> Integer.compare(a.countQueries(), b.countQueries())));
		}

		/**
		 * This strategy infers the target load from how many servers we have weighed against
		 * how many queries we have.
		 */
		@Override
		public List<RunningQuery> serverAdded(String server, String table, List<RunningQuery> outstandingQueries) {
			assert (outstandingQueries != null);
			assert (outstandingQueries.size() >= 1);
			if (!failover) {
				return new LinkedList<RunningQuery>();
			}
			// Averages load over the distinct current tables and scales it to what each table
			// would carry with one more server. For example, tables with 6 and 4 queries give an
			// average of 5, then 5*2/3 = 3.33, floor 3 queries to move.
			long servers = outstandingQueries.stream().map(RunningQuery::getCurrentTable).distinct().count();
			double avgLoad = outstandingQueries.stream().map(RunningQuery::getCurrentTable)
						  .distinct()
						  .collect(Collectors.averagingDouble((t) -> t.countQueries()))*servers / (servers + 1);
			//Pick randomly from the queries to move to the new table
			Collections.shuffle(outstandingQueries);
			return outstandingQueries.subList(0, (int)Math.floor(avgLoad));
		}
	}

	public static class BalancedStickySessions extends Balanced {
		@Override
		public RemoteTable issueQuery(String table, String sessionID, List<RemoteTable> serverList) {
			assert (serverList != null);
			assert (serverList.size() > 1);
	
			// Among tables already holding this session, the least loaded wins; without one, all
			// tables are balanced.
			Optional<RemoteTable> tSession = sortBalancedFromStream(serverList.stream().filter((t) -> t.hasSession(sessionID)));
			if (tSession.isPresent()) {
				return tSession.get();
			}
			else {
				return sortBalancedFromStream(serverList.stream()).get();
			}
		}
	}

	public static class PreferredServer implements QueryIssueStrategy {
		private List<String> preferred = null;
		private boolean failover = true;
		
		@Override
		public void init(TableProviderParameters parameters) {
			// preferred stays null until init runs, so init must precede issueQuery or
			// serverAdded.
			preferred = parameters.getMultivalue("preferred");
			failover = parameters.getString("move-to-preferred", "true").equalsIgnoreCase("true");
		}

		@Override
		public RemoteTable issueQuery(String table, String sessionID, List<RemoteTable> serverList) {
			assert (serverList != null);
			assert (serverList.size() > 1);
			List<RemoteTable> rt = serverList.stream().filter((x) -> preferred.contains(x.getServer())).collect(Collectors.toList());
			if (rt.size() == 0) {
				// The fallback instance is never initialized, so only its issueQuery path, which
				// ignores that state, is used.
				BalancedStickySessions bss = new BalancedStickySessions();
				return bss.issueQuery(table, sessionID, serverList);
			}	else {
				// floor(random*size) yields an index from 0 to size-1, each preferred table
				// equally likely.
				return rt.get((int)Math.floor(Math.random()*rt.size())); //Pick randomly from the list of preferred servers if possible
			}
		}

		/**
		 * When a preferred server is added, picks all queries running on non-preferred servers to move.
		 */
		@Override
		public List<RunningQuery> serverAdded(String server, String table, List<RunningQuery> outstandingQueries) {
			assert (outstandingQueries != null);
			assert (outstandingQueries.size() >= 1);
			// Only when the new server is preferred does every query on a non-preferred server
			// move; otherwise nothing does.
			if (failover && preferred.contains(server)) {
				return outstandingQueries.stream().filter((q) -> !preferred.contains(q.getCurrentTable().getServer())).collect(Collectors.toList());
			} else {
				return new LinkedList<RunningQuery>();
			}
		}
	}
} //End QueryIssueStrategy
