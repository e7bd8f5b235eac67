package com.melnodor.liveview.server.dtmmarket;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 
 * This class is used to describe a table group served by a LiveView server
 * 
 *
 */
public class MarketHATable{
	public final String groupName;
	public final String table;
	// Mark the server as a field and NOT as part of the meta information, this means
	// changes aren't recognized
	private CompletableFuture<LDMServerSD> iserver;
	/**
	 * A derived copy of iserver, so outside code cannot complete the future that equals relies on.
	 */
	public CompletableFuture<LDMServerSD> server;
	
	public MarketHATable(String table, String group,LDMServerSD ldm) {
		this.iserver = new CompletableFuture<LDMServerSD>();
		// Copy over future to prevent outside mutation which will screw everything up (specifically LiveSet auto-disposal)
		// Hash and Equality methods get complicated because of this level of indirection.
		this.server=this.iserver.thenApply(x->x);
		this.table=(table == null) ? "" : table;
		this.groupName=group;
		Objects.requireNonNull(group);
		// Completed last, after server is derived from iserver, so server completes too.
		this.iserver.complete(ldm);
	}
	private MarketHATable(String table, String group) {
		this.iserver = new CompletableFuture<LDMServerSD>();
		// Copy over future to prevent outside mutation which will screw everything up (specifically LiveSet auto-disposal)
		// Hash and Equality methods get complicated because of this level of indirection.
		this.server = this.iserver.thenApply(x->x);
		this.table=(table == null) ? "" : table;
		this.groupName=group;
		Objects.requireNonNull(group);
	}

	public boolean equals(Object obj){
		if(Objects.isNull(obj)){
			return false;
		}
		if(obj instanceof MarketHATable){
			MarketHATable other=(MarketHATable)obj;
			return Objects.equals(this.groupName,other.groupName)&&Objects.equals(this.table,other.table)&&futureequals(this.server,other.server);
		}
		return false;
	}
	/**
	 * The same future or both pending count as equal; one done and one pending are unequal; two
	 * done futures compare by value.
	 */
	public static <T> boolean futureequals(Future<T> first, Future<T> second) {
		if(Objects.equals(first, second)){
			return true;
		}
		if(Objects.isNull(first)||Objects.isNull(second)){
			return false;
		}
		if(first.isDone()!=second.isDone()){
			return false;
		}
		if(!first.isDone()){
			return true;
		}
		return Objects.equals(futureget(first), futureget(second));
	}
	/**
	 * Zero timeout: callers pass only completed futures.
	 */
	public static <T> T futureget(Future<T> f){
		try {
			return f.get(0,TimeUnit.MICROSECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			// Should never happen
			throw new IllegalStateException(e);
		}
	}
	public String toString(){
		try {
			return String.format("group=%s, table=%s, server=%s", groupName,table,server.isDone()?server.get().toString():"**pending:"+server.toString());
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		}
	}
	public int hashCode(){
		// The server future is left out: its hash is its identity, while equals compares values.
		return Objects.hash(this.groupName,this.table);
	}
	public LDMServerSD serverget(){
		try {
			return this.iserver.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		}		
	}
	

}
