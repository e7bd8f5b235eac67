// Stand-in for DTM shutdown handling: objects to delete when this JVM (the node) exits.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

public final class Shutdown
{
	private static final List<ManagedObject> OBJECTS = new ArrayList<>();

	public static void deleteOnExit(ManagedObject object)
	{
		synchronized (OBJECTS) {
			if (OBJECTS.isEmpty()) {
				Runtime.getRuntime().addShutdownHook(new Thread(Shutdown::deleteAll, "DTM shutdown"));
			}
			OBJECTS.add(object);
		}
	}

	private static void deleteAll()
	{
		new Transaction("Shutdown")
		{
			@Override
			protected void run()
			{
				synchronized (OBJECTS) {
					for (ManagedObject o : OBJECTS) {
						try {
							ManagedObject.delete(o);
						} catch (IllegalStateException e) {
							// already deleted
						}
					}
				}
			}
		}.execute();
	}
}
