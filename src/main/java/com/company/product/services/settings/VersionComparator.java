/*
 * Orders dotted version strings numerically, part by part, and keeps no state; the two-argument
 * form counts the parts of the longer version and hands that count to the form that compares a
 * fixed number of parts.
 */
package com.company.product.services.settings;

import com.company.product.services.core.annotations.N;

/**
 * Compares dotted version strings such as "10.8.1.1234" part by part, as numbers.
 */
public final class VersionComparator {

    private VersionComparator() {}

    /**
     * Compares all parts of both versions, as {@link #compare(String, String, int)} does.
     */
    public static int compare(@N String a, @N String b) {
        // For "10.8" against "10.8.1", parts is 3; the missing third part of a reads 0 against 1,
        // so the result is negative.
        int parts = Math.max(a == null ? 0 : a.split("\\.").length, b == null ? 0 : b.split("\\.").length);
        return compare(a, b, parts);
    }

    /**
     * Compares the first "parts" parts of both versions; missing parts count as 0, and a part is
     * read as its leading digits, so "2b" is 2. A null version sorts before any other.
     *
     * @return negative, zero or positive as a is older than, equal to or newer than b
     */
    public static int compare(@N String a, @N String b, int parts) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // Only the outer whitespace is trimmed; a space inside a part stops its digit scan.
        String[] as = a.trim().split("\\.");
        String[] bs = b.trim().split("\\.");
        for (int i = 0; i < parts; i++) {
            int result = Long.compare(part(as, i), part(bs, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index];
        int end = 0;
        // At most 18 digits are read, so Long.parseLong cannot overflow; "12345678901234567890"
        // reads as its first 18 digits.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // A part that starts with no digit, such as "rc1" or an empty part from "1..2", reads as
        // 0.
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
