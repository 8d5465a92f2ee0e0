/*
 * Replaces @token@ placeholders in a string with the product version or product name. The text
 * between two @ signs is looked up in a map built once at class load from VersionService. Tokens
 * not in the map are written back unchanged with their @ signs, and null or empty input is
 * returned as given.
 */
package com.company.product.services.util.version;

import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtils {

    private static final String SEPARATOR = "@";

    /**
     * Matches an @, any run of non-@ characters, then an @; the empty token in '@@' is allowed.
     */
    private static final Pattern PATTERN = Pattern.compile(SEPARATOR + "([^" + SEPARATOR + "]*)" + SEPARATOR);

    private static final Map<String, char[]> VALUES =
            CollectionUtils.map(
                    "productVersion", VersionService.getProductVersion().getVersion().toCharArray(),
                    "productName", VersionService.getProductVersion().getProductName().toCharArray()
            );

    public static String replaceTokens(String source) {
        if (source == null || source.isEmpty()) {
            return source;
        }
        Matcher myMatcher = PATTERN.matcher(source);
        StringBuffer sb = new StringBuffer(128);
        while (myMatcher.find()) {
            String token = myMatcher.group(1);
            // An empty replacement copies the text before the match, and the value is appended
            // directly, so a $ or \ in it is never read as a group reference. 'Get @productName@
            // @x@' with name 'Foo' gives 'Get Foo @x@'.
            myMatcher.appendReplacement(sb, "");
            sb.append(getReplacement(token));
        }
        myMatcher.appendTail(sb);
        return sb.toString();
    }

    private static char[] getReplacement(String token) {
        char[] value = VALUES.get(token);
        // A matched pair of @ signs is consumed, so in 'a@b@c@d' only 'b' is a token and 'c@d'
        // stays as it is.
        return value == null ? (SEPARATOR + token + SEPARATOR).toCharArray() : value;
    }

}
