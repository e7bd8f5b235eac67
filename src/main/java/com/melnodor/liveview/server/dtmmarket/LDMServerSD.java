package com.melnodor.liveview.server.dtmmarket;

import com.melnodor.liveview.server.util.Box;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Publish;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class is used for the ServiceRecord to represent an instance of the kind
 * of server represented by a server.
 * 
 *
 */
public class LDMServerSD implements ServiceRecord<LDMServerSD> {
	private static final Logger logger = LoggerFactory.getLogger(LDMServerSD.class);
	public final String nodeName;
	public final String lvUri;
	public enum ServerType { // Can be data and service,or service only
		DATA_AND_SERVICE, SERVICE_ONLY
	}
	public final ServerType type;
	public final Helper helper;
	public String sbUri; // StreamBase address, can be null
	
	/**
	 * With no helper given, the record gets its own Helper and cache.
	 */
	public LDMServerSD(final String uri, final String node, final ServerType type, final Helper help) {
		this.nodeName = node;
		this.lvUri = uri;
		this.type=type;
		this.helper = help == null ? new Helper() : help;
	}

	public boolean equals(Object obj){
		if(Objects.isNull(obj)){
			return false;
		}
		if(obj instanceof LDMServerSD){
			LDMServerSD other=(LDMServerSD)obj;
			// sbUri is not compared, so updating it in place does not change a record's identity.
			return Objects.equals(nodeName, other.nodeName)&&Objects.equals(lvUri, other.lvUri)&&Objects.equals(type, other.type);
		}
		return false;
	}
	
	public int hashCode(){
		return Objects.hash(type,lvUri,type);
	}
	public static class Helper implements ServiceRecordHelper<LDMServerSD> {
		private static final String TABLE_GROUP_TYPE = "liveview";
		private static final String TYPE_PROP = "Function";
		private static final String NAME_PREFIX = "liveview.";
		
		/**
		 * Each record's future is held under both its name key and its LiveView URI.
		 */
		private final Map<String, CompletableFuture<LDMServerSD>> cachedObjects = new HashMap<>();

		@Override
		public synchronized void serialize(final Publish publish, final LDMServerSD srv) throws DiscoveryException {
			// Only caches the record locally; nothing is published
			CompletableFuture<LDMServerSD> cfm = new CompletableFuture<>();
			cfm.complete(srv);
			this.cachedObjects.put(NAME_PREFIX+srv.nodeName, cfm);
			this.cachedObjects.put(srv.lvUri, cfm);
		}

		@Override
		public synchronized Optional<LDMServerSD> deserialize(final IService service) {
			// If some other service type, then do not cache it, ignore it and return nothing found.
			if (!service.getType().equals(getType())) {
				return Optional.empty();
			}

			// lookup name, then lookup address
			// One of the addresses may duplicate already held
			// If name dup, replace old & return
			// If address dup, replace old & return
			// If no dups, add and return.

			String uri = service.getAddress().orElseThrow();
			String sburi="";
			String[] splits = uri.split(",");
			if (splits.length != 2) {
				throw new IllegalStateException("Not exactly two addresses: '" + uri + "'");
			}
			// One address is the LiveView one, the other the StreamBase one;
			// hence crush the SB into a new field
			if (!splits[1].startsWith("lv")) {
				if(!splits[0].startsWith("lv")){
					throw new IllegalStateException("No liveview addresses: "+uri);
				}else{
					// The address is [lv],[sb]
					uri = splits[0];
					sburi = splits[1];
				}
			}else{
				// The address is [sb],[lv]
				uri=splits[1];
				sburi = splits[0];
			}
			
			String strippedName = service.getName();
			// Keeps the last two dot segments: "liveview.A.cluster" gives "A.cluster".
			strippedName = strippedName.substring(strippedName.lastIndexOf('.', strippedName.lastIndexOf('.') - 1) + 1);
			// The name key takes the future already held for the URI, or a new one. A known name
			// at a new address therefore builds a new record.
			CompletableFuture<LDMServerSD> base = this.cachedObjects.merge(strippedName, this.cachedObjects.getOrDefault(uri, new CompletableFuture<>()),
					(old, nw) -> nw);
			this.cachedObjects.put(uri, base);
			if ((!base.isDone()) && (!base.isCancelled())) {
				try {
					// "Service" gives SERVICE_ONLY; a missing or any other value gives
					// DATA_AND_SERVICE.
					ServerType type =("Service".equals(service.getProperty(TYPE_PROP).orElse("???")))?ServerType.SERVICE_ONLY:ServerType.DATA_AND_SERVICE;
					LDMServerSD ldm = new LDMServerSD(uri,strippedName,type,this);
					ldm.sbUri = sburi;
					base.complete(ldm);
					return Optional.of(ldm);
				} catch (NoSuchElementException|DiscoveryException e) {
					logger.warn("Error deserializing service record",e);
					throw new RuntimeException(e);
				}
			}else{
				// Already known: only update the sburi on the cached record
				Box<String> sburibox = new Box<>(sburi);
				// sburi is reassigned above, so a lambda cannot capture it and the Box carries it
				// instead. The cached instance is updated and returned.
				return Optional.of(base.getNow(null)).map(x->{x.sbUri=sburibox.value;return x;});
			}
		}

		@Override
		public String getType() {
			return TABLE_GROUP_TYPE;
		}
		@Override
		public synchronized CompletableFuture<LDMServerSD> getByKey(String url) {
			// An unknown key gets a pending future, which deserialize completes when that URI is
			// first seen. thenApply keeps callers from completing the cached future.
			return this.cachedObjects.merge(url, new CompletableFuture<>(), (old,nw)->old).thenApply((x)->x);
		}

	}

	@Override
	public ServiceRecordHelper<LDMServerSD> getSrHelper() {
		return this.helper;
	}
}
