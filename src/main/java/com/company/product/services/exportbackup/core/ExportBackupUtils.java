/*
 * Turns a failed export into a localised reason. findErrorCode scans the failure and its causes
 * for the first number that follows error, errno or code. toReason looks that number up in the
 * Linux or the Windows table, chosen by the transporter's system. getReasonTextByErrorCode then
 * picks the matching message key, or the unknown key together with the failure's description.
 * isCommonFailedError uses the same scan to tell failures of the whole target from failures of one
 * backup.
 */
package com.company.product.services.exportbackup.core;

import com.company.product.api.plugin.features.exportbackup.call.CommonExportRequest;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Texts for failed exports to a folder or share. The transporter reports why it could not use the
 * target with the error code of its system (an errno on Linux, a Windows system error code on
 * Windows) in the failure message; the code is mapped to a reason the user can act on.
 */
public final class ExportBackupUtils {

    /**
     * Why a target folder or share could not be used.
     */
    enum REASON {
        /**
         * Each name is lowercased into the message key exportbackup.reason.<name>, e.g.
         * ACCESS_DENIED gives exportbackup.reason.access_denied. UNKNOWN selects the key that also
         * receives the failure description.
         */
        ACCESS_DENIED,
        INCORRECT_CREDENTIALS,
        PATH_NOT_FOUND,
        SHARE_UNREACHABLE,
        NO_FREE_SPACE,
        READ_ONLY,
        UNKNOWN
    }

    /**
     * "error 13", "error(13)", "error=13", "code: 53", "errno 2" and the like.
     */
    private static final Pattern ERROR_CODE = Pattern.compile("(?i)(?:error|errno|code)\\s*[(=:#]?\\s*(\\d+)");

    /**
     * Both tables are filled once in the static block and only read afterwards. The same number
     * can mean different things: 2 is PATH_NOT_FOUND in both tables, but 112 is SHARE_UNREACHABLE
     * on Linux and NO_FREE_SPACE on Windows.
     */
    private static final Map<Integer, REASON> LINUX_CODES = new HashMap<>();
    private static final Map<Integer, REASON> WINDOWS_CODES = new HashMap<>();

    static {
        LINUX_CODES.put(1, REASON.ACCESS_DENIED);          // EPERM
        LINUX_CODES.put(2, REASON.PATH_NOT_FOUND);         // ENOENT
        LINUX_CODES.put(13, REASON.ACCESS_DENIED);         // EACCES
        LINUX_CODES.put(20, REASON.PATH_NOT_FOUND);        // ENOTDIR
        LINUX_CODES.put(28, REASON.NO_FREE_SPACE);         // ENOSPC
        LINUX_CODES.put(30, REASON.READ_ONLY);             // EROFS
        LINUX_CODES.put(110, REASON.SHARE_UNREACHABLE);    // ETIMEDOUT
        LINUX_CODES.put(111, REASON.SHARE_UNREACHABLE);    // ECONNREFUSED
        LINUX_CODES.put(112, REASON.SHARE_UNREACHABLE);    // EHOSTDOWN
        LINUX_CODES.put(113, REASON.SHARE_UNREACHABLE);    // EHOSTUNREACH
        LINUX_CODES.put(126, REASON.INCORRECT_CREDENTIALS); // ENOKEY

        WINDOWS_CODES.put(2, REASON.PATH_NOT_FOUND);       // ERROR_FILE_NOT_FOUND
        WINDOWS_CODES.put(3, REASON.PATH_NOT_FOUND);       // ERROR_PATH_NOT_FOUND
        WINDOWS_CODES.put(5, REASON.ACCESS_DENIED);        // ERROR_ACCESS_DENIED
        WINDOWS_CODES.put(19, REASON.READ_ONLY);           // ERROR_WRITE_PROTECT
        WINDOWS_CODES.put(39, REASON.NO_FREE_SPACE);       // ERROR_HANDLE_DISK_FULL
        WINDOWS_CODES.put(53, REASON.SHARE_UNREACHABLE);   // ERROR_BAD_NETPATH
        WINDOWS_CODES.put(64, REASON.SHARE_UNREACHABLE);   // ERROR_NETNAME_DELETED
        WINDOWS_CODES.put(67, REASON.PATH_NOT_FOUND);      // ERROR_BAD_NET_NAME
        WINDOWS_CODES.put(86, REASON.INCORRECT_CREDENTIALS); // ERROR_INVALID_PASSWORD
        WINDOWS_CODES.put(112, REASON.NO_FREE_SPACE);      // ERROR_DISK_FULL
        WINDOWS_CODES.put(1326, REASON.INCORRECT_CREDENTIALS); // ERROR_LOGON_FAILURE
        WINDOWS_CODES.put(1219, REASON.INCORRECT_CREDENTIALS); // ERROR_SESSION_CREDENTIAL_CONFLICT
    }

    private ExportBackupUtils() {
    }

    /**
     * The reason of a failed backup export, for the export type that goes with the location.
     */
    public static String getReasonTextByErrorCode(Throwable throwable, String transporterName, String path,
                                                  ExportBackupConstants.LOCATION location, boolean isLinuxTransporter) {
        // location must be non-null and must have an EXPORT_TYPE constant of the same name.
        // Otherwise name() or valueOf throws before any text is built.
        return getReasonTextByErrorCode(throwable, transporterName, path, location, isLinuxTransporter,
                ExportBackupConstants.EXPORT_TYPE.valueOf(location.name()));
    }

    /**
     * The reason of a failed export or share check: what the error code of the transporter's
     * system means for the target path, or the failure's own description when it carries no
     * known code.
     */
    public static String getReasonTextByErrorCode(Throwable throwable, String transporterName, String path,
                                                  ExportBackupConstants.LOCATION location, boolean isLinuxTransporter,
                                                  ExportBackupConstants.EXPORT_TYPE exportType) {
        // A failure with no code and a code missing from the chosen table both give UNKNOWN. For
        // example, "error 13" from a Windows transporter is UNKNOWN, because 13 is only in the
        // Linux table.
        REASON reason = toReason(findErrorCode(throwable), isLinuxTransporter);
        if (reason == REASON.UNKNOWN) {
            // Only the unknown message gets the failure's own description, since there is no
            // specific reason to show. String.valueOf turns a null location or export type into
            // "null" instead of failing.
            return Lang.get("exportbackup.reason.unknown", transporterName, path, String.valueOf(location), String.valueOf(exportType),
                    Utils.getDescription(throwable));
        }
        // The key is built from the enum name, e.g. READ_ONLY gives exportbackup.reason.read_only.
        // So every REASON except UNKNOWN needs a message under such a key.
        return Lang.get("exportbackup.reason." + reason.name().toLowerCase(), transporterName, path, String.valueOf(location),
                String.valueOf(exportType));
    }

    /**
     * Whether the failure is one of the target itself (its share or folder), which every export
     * to it meets, rather than one of a single backup.
     */
    public static boolean isCommonFailedError(Throwable throwable) {
        // Both tables are checked whatever the transporter's system is. So "error 1326" counts as
        // common even from a Linux transporter, where toReason would give UNKNOWN.
        Integer code = findErrorCode(throwable);
        return code != null && (LINUX_CODES.containsKey(code) || WINDOWS_CODES.containsKey(code));
    }

    /**
     * The reason given for an export that never ran.
     */
    public static String getGenericFailedReason(CommonExportRequest request) {
        // The name falls back to "" when the request, its export source or that source's getBr()
        // is null, so the message can always be built.
        return Lang.get("exportbackup.reason.generic",
                request == null || request.getExportSource() == null || request.getExportSource().getBr() == null
                        ? "" : request.getExportSource().getBr().getName());
    }

    static REASON toReason(Integer code, boolean isLinuxTransporter) {
        if (code == null) {
            return REASON.UNKNOWN;
        }
        // Only the transporter's own table is consulted. A null code was already mapped to UNKNOWN
        // above, so the lookup never gets null.
        REASON reason = (isLinuxTransporter ? LINUX_CODES : WINDOWS_CODES).get(code);
        return reason == null ? REASON.UNKNOWN : reason;
    }

    /**
     * The first error code named in the messages of the failure and its causes.
     */
    static Integer findErrorCode(Throwable throwable) {
        // getThrowableList puts the failure first and then its causes in order, so the outermost
        // message that holds a code wins. For example, a wrapper "copy failed" with cause "mount
        // error(13)" gives 13. A null failure gives an empty list and so null.
        for (Throwable t : ExceptionUtils.getThrowableList(throwable)) {
            if (t.getMessage() == null) {
                continue;
            }
            Matcher matcher = ERROR_CODE.matcher(t.getMessage());
            // find takes the first match within one message, so "error 5 after code 53" gives 5.
            if (matcher.find()) {
                // The group is digits only, so parsing fails only for a digit run beyond the int
                // range, which throws NumberFormatException.
                return Integer.valueOf(matcher.group(1));
            }
        }
        return null;
    }
}
