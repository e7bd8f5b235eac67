/*
 * Retries connections to URIs on a daemon thread, with a growing delay between tries. connectTo
 * queues an immediate attempt, and the thread sleeps until the earliest pending try. A failure
 * goes to the error handler and is requeued with its retry count raised. remove drops a queued
 * URI; if the URI isn't queued, for instance because an attempt is running, it is recorded in
 * removals so a failed attempt is not requeued. The queue's monitor guards removals.
 */
package com.melnodor.liveview.server.table.ha;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;

import java.util.concurrent.TimeUnit;

	public class Reconnector {
		private Thread reconnector;
		private LVConsumer<String> connect;
		private ErrorHandler error;
		//Pending reconnects, ordered by the time of the next try
		private BlockingPrioritySurjectiveMapQueue<WaitResult,String> queue = new BlockingPrioritySurjectiveMapQueue<>((a,b) -> Long.compare(a.nextTry,b.nextTry)); 
		/**
		 * Holds at most one pending removal; a second remove while one is pending throws
		 * IllegalStateException.
		 */
		private String removals = null;
		
		  /**
		   * The thread starts right away and is a daemon, so it does not keep the JVM alive.
		   */
		  public Reconnector(LVConsumer<String> connectfn, ErrorHandler onError) {
			  connect = connectfn;
			  error = onError;
			  reconnector = new Thread(this::run);
			  reconnector.setDaemon(true);
			  reconnector.setName("Remote LV Reconnector");
			  reconnector.start();
		  }
		  
		  public void connectTo(String uri) {
			  synchronized (queue) {
				  // A reconnect after a remove clears the pending removal, so a later failure of
				  // this URI is requeued again.
				  if (uri.equals(removals)) { // reconnection requested after a remove request, allow it to proceed
					  removals = null; 
				  }
			  }
			  queue.push(new WaitResult(0), uri);
		  }
		  
		  public void remove(String uri) {
			  if (uri == null) {
				  throw new NullPointerException("Uri must not be null");
			  }
			  synchronized(queue) {
				  if (! queue.remove(uri)) {
					  if (removals != null) {
						  throw new IllegalStateException("Unexpected double-remove");
					  }
					  removals = uri;
				  }
			  }
		  }
		  
		  private void run() {
			  try {
				  while (!reconnector.isInterrupted()) {
					  Pair<WaitResult,String> target = queue.peek();
					  // An entry with zero retries is attempted without waiting; later entries
					  // wait until their try time or until the queue changes.
					  if (target != null && target.first.retries != 0) { //Always inexpensive to do the first one
						  queue.awaitChange(target.getKey().nextTry - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
					  }
					  target = queue.pop();
					  WaitResult res = target.first;
					  //See if awakened at the early time due to an insert
					  if (res.nextTry > System.currentTimeMillis()) {
						  queue.push(target.first, target.second);
					  } else {
						  try {
							  connect.accept(target.second);
							  synchronized (queue) {
								  // On success any pending removal is cleared, since the attempt
								  // it targeted has finished.
								  removals = null;
							  }
						  } catch (LiveViewException e) {
							  error.accept(e, target.first.retries, target.second);
							  synchronized (queue) {
								  // A URI removed during a failing attempt is dropped instead of
								  // requeued with the next retry count.
								  if (!target.second.equals(removals)) {
									  queue.push(target.first.next(), target.second);
								  }
								  removals = null;
							  }
						  }
					  }
				  }
			  } catch (InterruptedException e) {
				  // Restores the interrupt flag after the wait was interrupted, ending the thread.
				  reconnector.interrupt();
			  }
		  }
		  
		  public void stop() {
			  reconnector.interrupt();
		  }
		  
		  /**
		   * This class is immutable
		   *
		   */
		  private static class WaitResult {
			  final int retries;
			  final long nextTry;
			  
			  WaitResult(int retries) {
				  this.retries  = retries;
				  this.nextTry = System.currentTimeMillis() + calcDiffMs();
			  }
			  
			  WaitResult next() {
				  return new WaitResult(retries+1);
			  }
			  
			  /**
			   * Delay after a try: retries 0 and 1 wait 1000 ms, 2 to 4 wait 10000 ms, and 5 or
			   * more wait 15000 ms; each default can be overridden by system property. For
			   * example, after the third failure retries is 3, giving 10 s.
			   */
			  long calcDiffMs() {
				  if(retries < 2)
					  return  Util.getLongSystemProperty("liveview.ha.retrys.1", 1000);
				  else if (retries < 5)
					  return  Util.getLongSystemProperty("liveview.ha.retrys.4", 10000);
				  else
					  return Util.getLongSystemProperty("liveview.ha.retrys.else", 15000);
			  }
		  }	
	
		  @FunctionalInterface
		  public static interface ErrorHandler {
			  void accept(LiveViewException e, int retries, String uri);
		  }
	} //End Reconnector
