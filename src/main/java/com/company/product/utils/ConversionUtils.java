/*
 * Holds one static size conversion; the private constructor keeps the class from being
 * instantiated.
 */
package com.company.product.utils;

/**
 * Unit conversions.
 */
public class ConversionUtils {

    private ConversionUtils() {
    }

    /**
     * Bytes of the given number of MiB.
     */
    public static long toBytes(long megabytes) {
        // For example, 5 gives 5 * 1048576 = 5242880.
        return megabytes * 1024L * 1024L;
    }
}
