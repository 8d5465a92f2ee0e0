/*
 * Builds a scan job event whose description explains why the scan failed. A FAILED_REASON picks
 * one localized reason sentence and decides whether to append the scan-server requirements link.
 * The job may be null, but failedReason must not be.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.scanserver.ScanServerServiceConstants;

@EventObject(uuid = "1E91638DA3C54302811F0DDD4DA4FAED",
             id = "error351",
             supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError351 extends AbstractJobEvent {

    // Each constant maps to one localized reason text in the constructor's switch. A new constant
    // without a case would leave reason null.
    @SuppressWarnings("unused")
    public enum FAILED_REASON { MOUNT_DISK_FAILED, OS_DISK_NOT_SELECTED, SCAN_SERVER_NOT_AVAILABLE}

    public EventError351(final Job job,
            final FAILED_REASON failedReason,
            final String scanServerName,
            final String backupName) {

        // reason starts as null and needLearnMoreLink as false. Every current constant assigns
        // reason, and only MOUNT_DISK_FAILED leaves the link off.
        String reason = null;
        boolean needLearnMoreLink = false;

        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }

        // Switching on a null failedReason throws NullPointerException. This happens after job
        // info has already been set.
        switch (failedReason) {
            // Example: SCAN_SERVER_NOT_AVAILABLE with scan server "s1" gives text1 formatted with
            // "s1" plus the requirements link.
            case SCAN_SERVER_NOT_AVAILABLE:
                reason = Lang.get("notification.error351.text1", scanServerName);
                needLearnMoreLink = true;
                break;
            // MOUNT_DISK_FAILED also includes the scan server name, but it gets no link, so the
            // second placeholder receives an empty string.
            case MOUNT_DISK_FAILED:
                reason = Lang.get("notification.error351.text2", scanServerName);
                break;
            // OS_DISK_NOT_SELECTED uses text3 with no arguments and does request the link.
            case OS_DISK_NOT_SELECTED:
                reason = Lang.get("notification.error351.text3");
                needLearnMoreLink = true;
        }

        setL7Title("notification.error351.title", backupName);
        // The empty string, not null, fills the link placeholder when no link is wanted.
        setL7Description("notification.error351.text",
                reason, needLearnMoreLink ? ScanServerServiceConstants.LINK_REQUIREMENTS : "");
    }

}
