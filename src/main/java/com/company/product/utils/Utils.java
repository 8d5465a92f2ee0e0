/*
 * Small helpers for exceptions, threads, hashing, streams, VM names and sums. The throwable
 * helpers share getRootCause and the private describe. Because of that, getDescription,
 * getLogDescription and getMessage all report the deepest cause the same way: the simple class
 * name, then the message when there is one.
 */
package com.company.product.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class Utils {

    /**
     * Characters that can't stand in a VM name on every hypervisor and file system.
     */
    private static final String VM_NAME_FORBIDDEN_CHARACTERS = "[\\\\/:*?\"<>|%]";
    /**
     * Applied after replacement and trimming in patchNameOfVm.
     */
    private static final int VM_NAME_MAX_LENGTH = 80;

    /**
     * One line about the throwable, e.g. "ConnectException: Connection refused"; the root cause
     * is appended when it is another throwable.
     */
    public static String getDescription(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Throwable rootCause = getRootCause(throwable);
        String description = describe(throwable);
        // The cause part is added only when the root cause is a different object: new
        // IOException("x", new ConnectException("refused")) gives "IOException: x (caused by
        // ConnectException: refused)".
        return rootCause == throwable ? description : description + " (caused by " + describe(rootCause) + ")";
    }

    /**
     * The description followed by the stack trace, for the log.
     */
    public static String getLogDescription(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        return getDescription(throwable) + "\n" + ExceptionUtils.getStackTrace(throwable);
    }

    /**
     * The message of the root cause, or its class name when it has none.
     */
    public static String getMessage(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Throwable rootCause = getRootCause(throwable);
        return rootCause.getMessage() != null ? rootCause.getMessage() : rootCause.getClass().getSimpleName();
    }

    /**
     * The last throwable of the cause chain, the throwable itself when it has no cause.
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable rootCause = ExceptionUtils.getRootCause(throwable);
        // When ExceptionUtils gives null, the throwable itself is returned, so a non-null input
        // always gets a non-null result.
        return rootCause == null ? throwable : rootCause;
    }

    /**
     * Whether any throwable of the chain tells that a host could not be reached.
     */
    public static boolean isConnectionException(Throwable throwable) {
        // Walks every throwable of the cause chain, outermost first. A socket timeout counts as
        // unreachable, just like a refused connection, an unroutable host or an unresolved host.
        for (Throwable t : ExceptionUtils.getThrowableList(throwable)) {
            if (t instanceof ConnectException || t instanceof NoRouteToHostException || t instanceof UnknownHostException
                    || t instanceof SocketTimeoutException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sleeps without throwing; an interrupt ends the sleep and stays set on the thread.
     */
    public static void sleepPeacefully(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag lets code further up the call stack still see the interrupt and
            // stop.
            Thread.currentThread().interrupt();
        }
    }

    public static void interruptPeacefully(Thread thread) {
        try {
            if (thread != null) {
                thread.interrupt();
            }
        } catch (SecurityException e) {
            // the thread can't be interrupted
        }
    }

    /**
     * Lower case hex MD5 of the UTF-8 bytes of the text.
     */
    public static String md5(String text) {
        return DigestUtils.md5Hex(text);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readFile(InputStream inputStream) throws IOException {
        // The try-with-resources closes the caller's stream even when reading fails.
        try (InputStream stream = inputStream) {
            return IOUtils.toByteArray(stream);
        }
    }

    /**
     * Makes a name usable as a VM name: forbidden characters become "_" and the name is cut to 80
     * characters.
     */
    public static String patchNameOfVm(String name) {
        // Replacement comes before trimming, and the length is checked on the trimmed result: "
        // a:b " gives "a_b".
        String patched = name.replaceAll(VM_NAME_FORBIDDEN_CHARACTERS, "_").trim();
        return patched.length() > VM_NAME_MAX_LENGTH ? patched.substring(0, VM_NAME_MAX_LENGTH) : patched;
    }

    /**
     * Sum of the values, a null counted as 0.
     */
    public static Integer sum(Integer... values) {
        int sum = 0;
        for (Integer value : values) {
            // Null entries add nothing; no values at all gives 0.
            sum += value == null ? 0 : value;
        }
        return sum;
    }

    private static String describe(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
    }
}
