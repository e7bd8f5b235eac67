// Stand-in for the DTM transaction API: bodies run one at a time under a JVM-wide lock; a rollback restores the managed objects.
package com.kabira.platform;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Transaction
{
	private static final Logger LOG = LoggerFactory.getLogger(Transaction.class);
	private static final ReentrantLock LOCK = new ReentrantLock();
	private final String name;

	public enum Result { COMMIT, ROLLBACK }

	/** Thrown by a body to roll its transaction back. */
	public static class Rollback extends Exception
	{
		public Rollback()
		{
			super("Transaction rolled back");
		}
	}

	protected Transaction(String name)
	{
		this.name = name;
	}

	protected abstract void run() throws Rollback;

	/** True while the calling thread runs a transaction body. */
	public static boolean isActive()
	{
		return LOCK.isHeldByCurrentThread();
	}

	/** Runs the body; a Rollback or any other throwable puts the managed objects back as they were (the throwable is rethrown). */
	public final Result execute()
	{
		LOCK.lock();
		try {
			Map<ManagedObject, Object[]> before = ManagedObject.snapshot();
			try {
				run();
				return Result.COMMIT;
			} catch (Rollback e) {
				LOG.debug("Transaction '{}' rolled back", name);
				ManagedObject.restore(before);
				return Result.ROLLBACK;
			} catch (RuntimeException | Error e) {
				LOG.debug("Transaction '{}' rolled back by {}", name, e.toString());
				ManagedObject.restore(before);
				throw e;
			}
		} finally {
			LOCK.unlock();
		}
	}
}
