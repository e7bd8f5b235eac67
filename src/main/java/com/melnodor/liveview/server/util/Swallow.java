/*
 * Runs a supplier or an action and turns any thrown Exception into a return value: an empty
 * Optional or false.
 */
package com.melnodor.liveview.server.util;

import java.util.Optional;

public class Swallow
{
    @FunctionalInterface
    public interface ExSupplier<T>
    {
        T get() throws Exception;
    }

    private static <T> Optional<T> throwable(ExSupplier<T> supl)
    {
        try {
            return Optional.of(supl.get());
        } catch(Throwable e) {
            return Optional.empty();
        }
    }

    /**
     * A null result also gives empty, since Optional.of throws NullPointerException inside the
     * try; Errors are not caught and propagate.
     */
    public static <T> Optional<T> exception(ExSupplier<T> supl)
    {
        try {
            return Optional.of(supl.get());
        } catch(Exception e) {
            return Optional.empty();
        }
    }

    @FunctionalInterface
    public interface ExRunnable
    {
        void run() throws Exception;
    }

    private static boolean throwable(ExRunnable run)
    {
        try {
            run.run();
            return true;
        } catch(Throwable e) {
            return false;
        }
    }

    /**
     * Returns true only if run finished without an Exception; Errors propagate.
     */
    public static boolean exception(ExRunnable run)
    {
        try {
            run.run();
            return true;
        } catch(Exception e) {
            return false;
        }
    }
}
