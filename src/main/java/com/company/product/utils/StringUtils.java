/*
 * Null-tolerant string checks, message punctuation helpers, decoding of percent-escaped names, and
 * a reflective field dump for logs. The dump uses one shared style instance. That style skips
 * values Hibernate has not initialised and unwraps proxies before printing them. The punctuation
 * helpers chain: removeDuplicatedEndingDots strips every trailing period with removeLastDots and
 * then puts back exactly one.
 */
package com.company.product.utils;

import com.company.product.services.core.annotations.N;
import com.company.product.utils.string.ToStringRecursiveStyle;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.hibernate.Hibernate;

/**
 * String helpers used beside commons-lang.
 */
public class StringUtils {

    /**
     * The recursive style without what Hibernate has not loaded (reading it needs the entity's
     * session, mostly closed by the time the entity is logged).
     */
    private static final ToStringRecursiveStyle LOADED_FIELDS_STYLE = new ToStringRecursiveStyle() {
        @Override
        public void append(StringBuffer buffer, String fieldName, Object value, Boolean fullDetail) {
            // A lazy association or proxy that is not initialised is skipped entirely, field name
            // included, so printing never triggers a load. Initialised proxies are unwrapped so
            // that their real fields are printed.
            if (Hibernate.isInitialized(value)) {
                super.append(buffer, fieldName, Hibernate.unproxy(value), fullDetail);
            }
        }
    };

    private StringUtils() {
    }

    public static boolean isEmpty(@N CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(@N CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(@N CharSequence value) {
        // Whitespace is judged by trim, so only characters up to U+0020 count: "  \t" is blank.
        return value == null || value.toString().trim().isEmpty();
    }

    /**
     * "" for null.
     */
    public static String toEmpty(@N String value) {
        return value == null ? "" : value;
    }

    /**
     * True when the text contains any of the parts.
     */
    public static boolean contains(@N String text, String... parts) {
        if (text == null) {
            return false;
        }
        for (String part : parts) {
            // Null parts are skipped. An empty part matches any non-null text, since
            // String.contains("") is true.
            if (part != null && text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The object's fields, recursively, one per line ("null" for null), for the logs.
     */
    public static String toString(@N Object value) {
        return value == null ? "null" : ReflectionToStringBuilder.toString(value, LOADED_FIELDS_STYLE);
    }

    /**
     * The text without its trailing periods, so it can end a sentence of its own: "Disk full." gives
     * "Disk full". Null stays null.
     */
    public static String removeLastDots(@N String text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        // Counts back from the end while the character before end is a period; "..." gives end 0
        // and so an empty string.
        while (end > 0 && text.charAt(end - 1) == '.') {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * The text with a run of trailing periods cut to one: "Failed.." gives "Failed.".
     */
    public static String removeDuplicatedEndingDots(@N String text) {
        if (text == null || !text.endsWith(".")) {
            return text;
        }
        return removeLastDots(text) + ".";
    }

    /**
     * A name as vSphere returns it, with the characters it escapes (%2f, %5c, %25) decoded.
     */
    public static String unescapeVmwareUrlChars(@N String name) {
        // A name without '%' is returned unchanged, so a literal '+' in it never reaches the
        // decoder.
        if (name == null || !name.contains("%")) {
            return name;
        }
        try {
            // URLDecoder turns '+' into a space, so each '+' is first rewritten as %2B, which
            // decodes back to '+': "a+b%2fc" gives "a+b/c".
            return URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // not a valid escape sequence: the name is kept as it is
            return name;
        }
    }
}
