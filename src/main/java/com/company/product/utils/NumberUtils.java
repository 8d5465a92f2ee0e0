/*
 * Null-tolerant int conversion and a whole-number percentage.
 */
package com.company.product.utils;

import com.company.product.services.core.annotations.N;

/**
 * Number helpers.
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The number as an int, or the default for null.
     */
    public static int toInt(@N Number value, int defaultValue) {
        return value == null ? defaultValue : value.intValue();
    }

    /**
     * The share of the part in the whole, in whole percent (0 for an empty whole).
     */
    public static int percent(long part, long whole) {
        // The long division truncates: part 2 of whole 3 gives 200 / 3 = 66, not 67.
        return whole == 0 ? 0 : (int) (part * 100 / whole);
    }
}
