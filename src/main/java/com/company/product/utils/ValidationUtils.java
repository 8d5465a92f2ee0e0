/*
 * Validation of facade input. The boolean isX checks define what counts as a valid id, vid or
 * size. Each assertX builds on one of them and calls fail, which turns the message key and
 * arguments into a localised IllegalArgumentException. Sizes come from the private sizeOf, which
 * reads a number as its own value and a string, collection, map or array as its length, so one
 * range check serves numbers and containers alike.
 */
package com.company.product.utils;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Checks of the values that reach the facades. Each assert throws IllegalArgumentException with
 * the localised message of the given key and arguments when the value fails.
 */
public class ValidationUtils {

    /**
     * A vid is the type name, a dash and the positive numeric id, e.g. "JOB-42".
     */
    private static final Pattern VID_PATTERN = Pattern.compile("^.+-0*[1-9][0-9]*$");
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private ValidationUtils() {
    }

    private static void fail(String key, Object... args) {
        throw new IllegalArgumentException(Lang.get(key, args));
    }

    public static boolean isValidId(@N Number id) {
        // Compares as a long, so a fraction is truncated first: 0.5 gives 0 and fails, 1.9 gives 1
        // and passes.
        return id != null && id.longValue() > 0;
    }

    public static boolean isValidId(@N Identifiable entity) {
        return entity != null && isValidId(entity.getId());
    }

    public static boolean isNullOrValidId(@N Identifiable entity) {
        return entity == null || isValidId(entity.getId());
    }

    public static boolean isValidVid(@N String vid) {
        return vid != null && VID_PATTERN.matcher(vid).matches();
    }

    public static void assertNotNull(@N Object value, String key, Object... args) {
        if (value == null) {
            fail(key, args);
        }
    }

    /**
     * Fails for null, an empty (or blank) string, and an empty collection, map or array.
     */
    public static void assertNotEmpty(@N Object value, String key, Object... args) {
        if (isEmpty(value)) {
            fail(key, args);
        }
    }

    /**
     * Fails for null and for a string (trimmed), collection, map or array shorter than the given
     * length.
     */
    public static void assertNotEmpty(@N Object value, int minLength, String key, Object... args) {
        // Strings are trimmed before counting, unlike in sizeOf, so "  ab " has size 2. Any other
        // type goes through sizeOf, which yields null for null or an unsupported type, and null
        // fails.
        Long size = value instanceof CharSequence ? (Long) (long) value.toString().trim().length() : sizeOf(value);
        if (size == null || size < minLength) {
            fail(key, args);
        }
    }

    /**
     * Same check as assertNotEmpty; returns true when it passes.
     */
    public static boolean isNotEmpty(@N Object value, String key, Object... args) {
        // Never returns false: a failing value throws instead.
        assertNotEmpty(value, key, args);
        return true;
    }

    public static void assertValidId(@N Number id, String key, Object... args) {
        if (!isValidId(id)) {
            fail(key, args);
        }
    }

    /**
     * Fails for an empty list or any id that is not valid.
     */
    public static void assertValidId(@N Collection<? extends Number> ids, String key, Object... args) {
        // A null or empty list fails before the loop. Each element is then checked with the same
        // key and arguments.
        if (ids == null || ids.isEmpty()) {
            fail(key, args);
        }
        for (Number id : ids) {
            assertValidId(id, key, args);
        }
    }

    public static void assertValidId(@N Number[] ids, String key, Object... args) {
        if (ids == null || ids.length == 0) {
            fail(key, args);
        }
        for (Number id : ids) {
            assertValidId(id, key, args);
        }
    }

    public static void assertNullOrValidId(@N Number id, String key, Object... args) {
        if (id != null && !isValidId(id)) {
            fail(key, args);
        }
    }

    public static void assertValidVid(@N String vid, String key, Object... args) {
        if (!isValidVid(vid)) {
            fail(key, args);
        }
    }

    public static void assertValidVidList(@N Collection<String> vids, String key, Object... args) {
        if (vids == null || vids.isEmpty()) {
            fail(key, args);
        }
        for (String vid : vids) {
            assertValidVid(vid, key, args);
        }
    }

    public static void assertValidEmail(@N String email, String key, Object... args) {
        // Surrounding whitespace is ignored because the trimmed address is matched.
        if (email == null || !EMAIL_PATTERN.matcher(email.trim()).matches()) {
            fail(key, args);
        }
    }

    /**
     * The size of the value must lie in [min, max]: the number itself, the length of a string, the
     * size of a collection, map or array. Null fails.
     */
    public static void assertInRange(@N Object value, long min, long max, String key, Object... args) {
        Long size = sizeOf(value);
        // Both bounds are inclusive, and a value sizeOf can't measure fails like null. With [1,
        // 5], the number 5 passes, the string "hello" passes, and a list of six elements fails.
        if (size == null || size < min || size > max) {
            fail(key, args);
        }
    }

    public static void assertNullOrInRange(@N Object value, long min, long max, String key, Object... args) {
        // Only null skips the check; an unsupported type still fails inside assertInRange.
        if (value != null) {
            assertInRange(value, min, max, key, args);
        }
    }

    /**
     * The length of the trimmed string must lie in [min, max].
     */
    public static void assertTrimmedInRange(@N String value, long min, long max, String key, Object... args) {
        // Trimming comes before measuring: "  ab  " has length 2, and a blank string has length 0.
        assertInRange(value == null ? null : value.trim(), min, max, key, args);
    }

    /**
     * At least one of the flags must be true.
     */
    public static void assertOneTrue(Boolean[] flags, String key, Object... args) {
        for (Boolean flag : flags) {
            // Null flags count as false, and an empty array fails.
            if (Boolean.TRUE.equals(flag)) {
                return;
            }
        }
        fail(key, args);
    }

    private static boolean isEmpty(@N Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof CharSequence) {
            // Strings are checked after trim, so "   " is empty here.
            return value.toString().trim().isEmpty();
        }
        Long size = sizeOf(value);
        // An unsupported type (size null) is not empty, so assertNotEmpty lets it through. A
        // number is empty only when it is 0.
        return size != null && size == 0;
    }

    private static Long sizeOf(@N Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof CharSequence) {
            return (long) ((CharSequence) value).length();
        } else if (value instanceof Collection) {
            return (long) ((Collection<?>) value).size();
        } else if (value instanceof Map) {
            return (long) ((Map<?, ?>) value).size();
        } else if (value.getClass().isArray()) {
            return (long) Array.getLength(value);
        }
        return null;
    }
}
