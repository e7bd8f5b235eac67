// Stand-in for DTM key queries: matches the key field values by reflection over the extent.
package com.kabira.platform;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class KeyQuery<T>
{
	private final Class<? extends ManagedObject> klass;
	private QueryScope scope = QueryScope.QUERY_CLUSTER;
	private Map<String, Object> values;

	KeyQuery(Class<? extends ManagedObject> klass)
	{
		this.klass = klass;
	}

	public void setQueryScope(QueryScope scope)
	{
		this.scope = scope;
	}

	/** The list gives a value for each field of the key. */
	public void defineQuery(KeyFieldValueList list)
	{
		values = list.values;
	}

	@SuppressWarnings("unchecked")
	public Iterable<T> getResults(LockMode mode)
	{
		List<T> out = new ArrayList<>();
		for (ManagedObject o : ManagedObject.extent(klass, scope, mode)) {
			if (values.entrySet().stream().allMatch(e -> Objects.equals(read(o, e.getKey()), e.getValue()))) {
				out.add((T) o);
			}
		}
		return out;
	}

	/** The first match, or null. */
	public T getSingleResult(LockMode mode)
	{
		Iterator<T> it = getResults(mode).iterator();
		return it.hasNext() ? it.next() : null;
	}

	/** The first match, or a new object (no-argument constructor) with the key fields set; callers give no additional fields. */
	@SuppressWarnings("unchecked")
	public T getOrCreateSingleResult(LockMode mode, KeyFieldValueList additional)
	{
		T found = getSingleResult(mode);
		if (found != null) {
			return found;
		}
		try {
			Constructor<? extends ManagedObject> c = klass.getDeclaredConstructor();
			c.setAccessible(true);
			ManagedObject o = c.newInstance();
			for (Map.Entry<String, Object> e : values.entrySet()) {
				field(e.getKey()).set(o, e.getValue());
			}
			return (T) o;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + klass.getName(), e);
		}
	}

	private Object read(ManagedObject o, String name)
	{
		try {
			return field(name).get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private Field field(String name) throws NoSuchFieldException
	{
		for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(klass.getName() + "." + name);
	}
}
