/*
 * Reads classpath resources and copies streams. All copying goes through the four-argument
 * copyStream, which moves data through a 64 KiB buffer. That method can also report progress and
 * check for cancellation through a ProgressListener. readStream and readResourceAsString collect
 * its output in memory and decode it as UTF-8.
 */
package com.company.product.utils;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream and classpath resource helpers.
 */
public class StreamUtils {

    private static final int BUFFER_SIZE = 64 * 1024;

    private StreamUtils() {
    }

    /**
     * The classpath resource (a path without leading slash, e.g. "scripting/vss/x.ps1"); a missing
     * one throws UncheckedIOException.
     */
    public static InputStream getResourceAsStream(String path) {
        // The thread's context class loader is tried first, then the loader of this class, so a
        // resource visible to either one is found.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream stream = loader == null ? null : loader.getResourceAsStream(path);
        if (stream == null) {
            stream = StreamUtils.class.getClassLoader().getResourceAsStream(path);
        }
        if (stream == null) {
            throw new UncheckedIOException(new FileNotFoundException("classpath:" + path));
        }
        return stream;
    }

    /**
     * The UTF-8 text of the classpath resource.
     */
    public static String readResourceAsString(String path) throws IOException {
        // The resource stream is closed here, unlike in readStream, which leaves its stream open.
        try (InputStream stream = getResourceAsStream(path)) {
            return readStream(stream);
        }
    }

    /**
     * The rest of the stream as UTF-8 text.
     */
    public static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(stream, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Copies the rest of the stream; returns the number of bytes copied. Neither stream is closed.
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            return copyStream(in, out, -1, null);
        } catch (ExecutionStoppedException e) {
            // Without a listener nothing can raise ExecutionStoppedException, so it is rewrapped
            // unchecked to keep it out of this method's signature.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies the rest of the stream, reporting the percent done (of what available() tells at the
     * start) and stopping when the listener is stopped.
     */
    public static long copyStream(InputStream in, OutputStream out, @N ProgressListener progressListener)
            throws IOException, ExecutionStoppedException {
        // The size is whatever available() reports at the start. Where that is less than the
        // total, progress reaches the cap of 100 before the copy ends.
        return copyStream(in, out, in.available(), progressListener);
    }

    /**
     * Copies the rest of the stream, reporting the percent done of the given size (none for a
     * size below 1) and stopping when the listener is stopped.
     */
    public static long copyStream(InputStream in, OutputStream out, long size, @N ProgressListener progressListener)
            throws IOException, ExecutionStoppedException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (progressListener != null) {
                // Checked before each write, so a stopped listener ends the copy with
                // ExecutionStoppedException. Chunks written before that point stay written.
                progressListener.assertNotStopped();
            }
            out.write(buffer, 0, read);
            copied += read;
            if (progressListener != null && size > 0) {
                // For example, 32768 of 131072 bytes gives 25. The cap keeps the report at 100 or
                // below, and a size of 0 or -1 turns reporting off.
                progressListener.report((int) Math.min(100, copied * 100 / size));
            }
        }
        out.flush();
        return copied;
    }
}
