/*
 * Null-aware helpers for equality and for picking the non-null values out of argument lists.
 */
package com.company.product.utils;

import com.company.product.services.core.annotations.N;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Null-safe helpers on plain objects.
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Equal, or both null.
     */
    public static boolean safeEquals(@N Object one, @N Object two) {
        return Objects.equals(one, two);
    }

    /**
     * The first argument that is not null, or null.
     */
    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        // Returns at the first match, so later arguments are never inspected. No arguments at all
        // gives null.
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * The arguments that are not null, in their order.
     */
    public static <T> List<T> getNonNull(Object... values) {
        List<T> result = new ArrayList<>();
        for (Object value : values) {
            if (value != null) {
                // The cast is unchecked, so a value of the wrong type fails only when the caller
                // reads it from the list as T.
                result.add((T) value);
            }
        }
        return result;
    }
}
