/*
 * Static helpers for sqlplus and RMAN: a stable database uuid built from host and SID, quoting of
 * a connect value, and spotting error codes in command output. Code checks are plain substring
 * tests, while getErrorReason picks the first whole error line.
 */
package com.company.product.hypervisors.oraclerman.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading of the output of sqlplus and RMAN, and the values they take on their command lines.
 */
public class OracleRmanUtils {

    /**
     * MULTILINE lets ^ and $ match at each line, and group 1 starts at the code, so leading blanks
     * are dropped. Example: a line "   ORA-01017: invalid username/password" yields "ORA-01017:
     * invalid username/password".
     */
    private static final Pattern ERROR_LINE = Pattern.compile("^\\s*((ORA|RMAN)-\\d+:.*)$", Pattern.MULTILINE);

    /**
     * ORA-12154: TNS could not resolve the connect identifier.
     */
    private static final String COULD_NOT_RESOLVE_SERVICE_NAME = "ORA-12154";
    /**
     * ORA-01017: invalid username/password.
     */
    private static final String INVALID_CREDENTIAL = "ORA-01017";
    /**
     * ORA-01031: insufficient privileges.
     */
    private static final String INSUFFICIENT_PRIVILEGES = "ORA-01031";
    /**
     * RMAN-06059: expected archived log not found; RMAN-06025: no backup of archived log found.
     */
    private static final String[] ARCHIVE_LOG_FAILURES = {"RMAN-06059", "RMAN-06025", "RMAN-06054"};

    /**
     * The same host and SID always give the same uuid.
     */
    public static String createDatabaseUuid(String host, String sid) {
        // The host is lower-cased, the SID upper-cased and null becomes empty. So host DBHOST with
        // sid orcl and host dbhost with sid ORCL both hash the key dbhost/ORCL into the same
        // name-based uuid.
        String key = (host == null ? "" : host.toLowerCase()) + "/" + (sid == null ? "" : sid.toUpperCase());
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Quotes a password for the connect string, so that characters like @ or / stay part of it.
     */
    public static String formatConnectionValue(String value) {
        // Double quotes are removed, not escaped, and null gives an empty string without quotes.
        // Example: pa"ss@1 becomes "pass@1".
        return value == null ? "" : "\"" + value.replace("\"", "") + "\"";
    }

    /**
     * The first ORA- or RMAN- error line of the output, or null when there is none.
     */
    public static String getErrorReason(String output) {
        if (output == null) {
            return null;
        }
        Matcher matcher = ERROR_LINE.matcher(output);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    public static boolean isBackupArchiveLogFailedReason(String reason) {
        for (String code : ARCHIVE_LOG_FAILURES) {
            // The reason must not be null; the first listed code found anywhere in it returns
            // true.
            if (reason.contains(code)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCouldResolveServiceName(String output) {
        return output != null && output.contains(COULD_NOT_RESOLVE_SERVICE_NAME);
    }

    public static boolean isInvalidCredential(String output) {
        return output != null && output.contains(INVALID_CREDENTIAL);
    }

    public static boolean isInsufficientPrivileges(String output) {
        return output != null && output.contains(INSUFFICIENT_PRIVILEGES);
    }

    private OracleRmanUtils() {
    }
}
