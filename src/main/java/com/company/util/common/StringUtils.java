/*
 * Holds one static check that treats null, empty and whitespace-only strings alike; the private
 * constructor keeps the class from being instantiated.
 */
package com.company.util.common;

/**
 * String checks shared with the transporter code base.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for a string with at least one character that isn't whitespace.
     */
    public static boolean notEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
