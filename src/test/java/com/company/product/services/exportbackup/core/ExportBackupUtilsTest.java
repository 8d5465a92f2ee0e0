/*
 * Checks the text ExportBackupUtils gives for a failed export to a CIFS share, which depends on
 * the error code found in the failure and on whether the transporter runs Linux. Also checks which
 * failures count as common to all exports.
 */
package com.company.product.services.exportbackup.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.i18n.Lang;

import org.junit.Test;

/**
 * How the failure of an export to a share is explained to the user.
 */
public class ExportBackupUtilsTest {

    private static String reason(Throwable t, boolean linux) {
        return ExportBackupUtils.getReasonTextByErrorCode(t, "tp", "//nas/share", ExportBackupConstants.LOCATION.CIFS, linux);
    }

    @Test
    public void theErrorCodeIsReadWithTheTransporterSystem() {
        // The code sits in the cause's message, not the top one; read as a Linux mount error, it
        // gives access denied.
        Exception failure = new Exception("export failed", new RuntimeException("mount error(13): Permission denied"));
        assertEquals(Lang.get("exportbackup.reason.access_denied", "tp", "//nas/share", "CIFS", "CIFS"), reason(failure, true));

        Exception logonFailure = new Exception("WNetAddConnection2 failed with error 1326");
        assertEquals(Lang.get("exportbackup.reason.incorrect_credentials", "tp", "//nas/share", "CIFS", "CIFS"), reason(logonFailure, false));
        // Read with the Linux codes, the same message is not recognised, so the unknown text gets
        // the failure's class name and message appended.
        assertEquals(Lang.get("exportbackup.reason.unknown", "tp", "//nas/share", "CIFS", "CIFS", "Exception: WNetAddConnection2 failed with error 1326"),
                reason(logonFailure, true));
    }

    @Test
    public void onlyFailuresOfTheTargetAreCommonToAllExports() {
        assertTrue(ExportBackupUtils.isCommonFailedError(new Exception("code: 53")));
        assertFalse(ExportBackupUtils.isCommonFailedError(new Exception("disk 2 of the backup is damaged")));
        // A failure without a message is not common, and checking it does not throw.
        assertFalse(ExportBackupUtils.isCommonFailedError(new Exception((String) null)));
    }
}
