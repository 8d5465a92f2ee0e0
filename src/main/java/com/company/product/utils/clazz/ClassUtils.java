/*
 * Turns any object, null included, into the simple name of its class, and cannot be instantiated.
 */
package com.company.product.utils.clazz;

import com.company.product.services.core.annotations.N;

/**
 * Class name helpers.
 */
public class ClassUtils {

    private ClassUtils() {
    }

    /**
     * The simple name of the object's class ("null" for null).
     */
    public static String getSimpleName(@N Object object) {
        return object == null ? "null" : object.getClass().getSimpleName();
    }
}
