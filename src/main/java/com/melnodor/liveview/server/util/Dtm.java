/*
 * Runs caller code inside platform transactions by wrapping each lambda in a TransactionHelper,
 * whose execute reports whether the transaction committed. Forms that return a value carry the
 * lambda's result out through a Box and give it back only on commit, else a default. runUntil
 * repeats a transaction until it commits. The two Runner strategies differ in whether they reuse a
 * transaction already active on the thread (nest) or always start a new one (flat).
 */
package com.melnodor.liveview.server.util;

import com.kabira.platform.Transaction;
import com.melnodor.liveview.client.util.Wrap;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

public class Dtm
{
    /**
     * Read once at class load, so changing the property afterwards has no effect on transaction
     * names.
     */
    private static final boolean DEBUG_MODE = Util.getBooleanSystemProperty("liveview.dtm.transactions.debug", false);

    /**
     * Treats the process as running on a platform node exactly when the node-name system property
     * is set.
     */
    public static boolean isEnabled()
    {
        String nodeNameProp = "com.kabira.platform.node.name";
        String nodeName = System.getProperty(nodeNameProp);
        return nodeName != null;
    }

    public static Optional<String> getNodeName()
    {
        if (isEnabled()) {
            return Optional.of(System.getProperty("com.kabira.platform.node.name"));
        }
        else {
            return Optional.empty();
        }
    }

    /**
     * Like Supplier and Runnable, but allowed to throw Transaction.Rollback so the body can abort
     * its transaction.
     */
    @FunctionalInterface
    public static interface DtmSupplier<T>
    {
        T get() throws Transaction.Rollback;
    }

    @FunctionalInterface
    public static interface DtmRunnable
    {
        void run() throws Transaction.Rollback;
    }

    public static Transaction.Result run(DtmRunnable r)
    {
        return run("Dtm.run", r);
    }

    public static Transaction.Result run(String name, DtmRunnable r)
    {
        return new TransactionHelper(name, r).execute();
    }

    public static Transaction.Result runJava(Runnable r)
    {
        return runJava("Dtm.run", r);
    }

    public static Transaction.Result runJava(String name, Runnable r)
    {
        return new TransactionHelper(name, r::run).execute();
    }

    public static <T> T run(DtmSupplier<T> s)
    {
        return run("T:Dtm.run", s);
    }

    public static <T> T run(String name, DtmSupplier<T> s)
    {
        return run(name, s, null);
    }

    public static <T> T run(String name, DtmSupplier<T> s, T defaultVal)
    {
        Box<T> result = new Box<>();
        Transaction.Result r = new TransactionHelper(name, () -> result.value = s.get()).execute();
        // On anything but COMMIT the value the lambda wrote is dropped; with a null default,
        // callers cannot tell a rolled-back run from a committed null.
        return r == Transaction.Result.COMMIT ? result.value : defaultVal;
    }

    public static <T> T runJava(Supplier<T> s)
    {
        return run("T:Dtm.run", s::get);
    }

    public static <T> T runJava(String name, Supplier<T> s)
    {
        return run(name, s::get, null);
    }

    public static <T> T runJava(String name, Supplier<T> s, T defaultVal)
    {
        return run(name, s::get, defaultVal);
    }

    /**
     * Retries the whole transaction, sleeping millis between tries, until one commits; there is no
     * retry limit, so only a commit or an interrupt ends the loop.
     */
    public static void runUntil(String name, final DtmRunnable ro, final long millis) throws InterruptedException
    {
        while (new TransactionHelper(name, ro).execute() != Transaction.Result.COMMIT) {
            Thread.sleep(millis);
        }
    }

    public static <T> T runUntil(String name, final DtmSupplier<T> s, final long millis) throws InterruptedException
    {
        Box<T> result = new Box<>();
        // Each try overwrites the box, so the value returned is the one from the attempt that
        // committed.
        runUntil(name, () -> result.value = s.get(), millis);
        return result.value;
    }

    /**
     * Adapts a DtmRunnable to the platform Transaction by running it as the transaction body.
     */
    private static class TransactionHelper extends Transaction
    {
        private DtmRunnable blk;

        public TransactionHelper(String name, DtmRunnable block)
        {
            // In debug mode the transaction name also carries the caller's stack frame, the first
            // outside this class, to help trace it. Otherwise the name is used unchanged.
            super(DEBUG_MODE ?
                String.format("%s from '%s'", name, Arrays.stream(Thread.currentThread().getStackTrace()).skip(1)
                    .filter(f -> !f.getClassName().startsWith(Dtm.class.getName())).findFirst().orElse(null)) :
                name);
            blk = block;
        }

        @Override
        protected void run() throws Rollback
        {
            blk.run();
        }
    }

    public interface Runner
    {
        default Transaction.Result run(DtmRunnable r)
        {
            return run("Dtm.run", r);
        }

        Transaction.Result run(String name, DtmRunnable r);

        default <T> T run(DtmSupplier<T> s)
        {
            return run("T:Dtm.run", s);
        }

        default <T> T run(String name, DtmSupplier<T> s)
        {
            return run(name, s, null);
        }

        <T> T run(String name, DtmSupplier<T> s, T defaultVal);
    }

    public static class Nestable implements Runner
    {
        @Override
        public Transaction.Result run(String name, DtmRunnable r)
        {
            // Inside an active transaction the body runs directly and joins it; null is returned
            // because no separate commit happens, and a Rollback is rethrown unchecked so it
            // reaches the outer transaction.
            if (Transaction.isActive()) {
                try {
                    r.run();
                    return null;
                } catch (Transaction.Rollback e) {
                    Wrap.throwUnchecked(e);
                }
            }

            return Dtm.run(name, r);
        }

        @Override
        public <T> T run(String name, DtmSupplier<T> s, T defaultVal)
        {
            // Same joining rule; defaultVal goes unused here because the outer transaction's
            // outcome is not yet known.
            if (Transaction.isActive()) {
                try {
                    return s.get();
                } catch (Transaction.Rollback e) {
                    Wrap.throwUnchecked(e);
                }
            }

            return Dtm.run(name, s, defaultVal);
        }
    }

    /**
     * Always opens a new transaction through Dtm, even when one is already active.
     */
    public static class Flat implements Runner
    {
        @Override
        public Transaction.Result run(String name, DtmRunnable r)
        {
            return Dtm.run(name, r);
        }

        @Override
        public <T> T run(String name, DtmSupplier<T> s, T defaultVal)
        {
            return Dtm.run(name, s, defaultVal);
        }
    }

    public static final Runner nest = new Nestable();

    public static final Runner flat = new Flat();
}
