// Stand-in for the DTM key manager: makes queries on a key declared with @Key on the class or a superclass.
package com.kabira.platform;

import com.kabira.platform.annotation.Key;

public class KeyManager<T>
{
	public KeyQuery<T> createKeyQuery(Class<?> klass, String keyName)
	{
		for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
			Key key = c.getAnnotation(Key.class);
			if (key != null && key.name().equals(keyName)) {
				return new KeyQuery<>(klass.asSubclass(ManagedObject.class));
			}
		}
		throw new IllegalArgumentException("No key '" + keyName + "' on " + klass.getName());
	}
}
