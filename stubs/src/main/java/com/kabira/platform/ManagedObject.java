// Stand-in for DTM managed objects: one JVM's heap of them, with extents, deletion and the snapshots a rollback restores.
package com.kabira.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ManagedObject
{
	private static final String NODE_PROPERTY = "com.kabira.platform.node.name";
	private static final TreeMap<Long, ManagedObject> HEAP = new TreeMap<>();
	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
	private static long nextOid;
	private final long oid;
	private final String node = System.getProperty(NODE_PROPERTY);

	/** Construction, inside a transaction, puts the object into the extent of its class. */
	protected ManagedObject()
	{
		inTransaction();
		synchronized (HEAP) {
			oid = nextOid++;
			HEAP.put(oid, this);
		}
	}

	/** The live objects of klass and its subclasses in creation order; QUERY_LOCAL keeps those made by this node. */
	public static <T extends ManagedObject> Iterable<T> extent(Class<T> klass, QueryScope scope, LockMode mode)
	{
		String here = System.getProperty(NODE_PROPERTY);
		List<T> out = new ArrayList<>();
		synchronized (HEAP) {
			for (ManagedObject o : HEAP.values()) {
				if (klass.isInstance(o) && (scope == QueryScope.QUERY_CLUSTER || Objects.equals(o.node, here))) {
					out.add(klass.cast(o));
				}
			}
		}
		return out;
	}

	/** Removes the object from its extent, inside a transaction; a deleted (or null) object cannot be deleted. */
	public static void delete(ManagedObject object)
	{
		inTransaction();
		synchronized (HEAP) {
			if (object == null || HEAP.remove(object.oid) == null) {
				throw new IllegalStateException("Object is not a live managed object: " + object);
			}
		}
	}

	private static void inTransaction()
	{
		if (!Transaction.isActive()) {
			throw new IllegalStateException("No active transaction");
		}
	}

	static Map<ManagedObject, Object[]> snapshot()
	{
		Map<ManagedObject, Object[]> values = new IdentityHashMap<>();
		synchronized (HEAP) {
			for (ManagedObject o : HEAP.values()) {
				List<Field> fields = fields(o.getClass());
				Object[] v = new Object[fields.size()];
				for (int i = 0; i < v.length; i++) {
					v[i] = get(fields.get(i), o);
				}
				values.put(o, v);
			}
		}
		return values;
	}

	static void restore(Map<ManagedObject, Object[]> values)
	{
		synchronized (HEAP) {
			HEAP.clear();
			values.forEach((o, v) -> {
				HEAP.put(o.oid, o);
				List<Field> fields = fields(o.getClass());
				for (int i = 0; i < v.length; i++) {
					try {
						fields.get(i).set(o, v[i]);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			});
		}
	}

	private static Object get(Field f, Object o)
	{
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The managed fields: non-static, non-final, non-transient ones of the subclasses. */
	private static List<Field> fields(Class<?> klass)
	{
		return FIELDS.computeIfAbsent(klass, k -> {
			List<Field> out = new ArrayList<>();
			for (Class<?> c = k; c != ManagedObject.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT)) == 0) {
						f.setAccessible(true);
						out.add(f);
					}
				}
			}
			return out;
		});
	}
}
