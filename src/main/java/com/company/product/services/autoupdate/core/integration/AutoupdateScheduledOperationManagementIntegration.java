/*
 * Contract for handling a clash between an auto-update and a schedule, given a defer time in
 * seconds and a callback; TYPE enumerates kinds of scheduled operation.
 */
package com.company.product.services.autoupdate.core.integration;

import com.company.product.services.util.schedule.model.Schedule;

public interface AutoupdateScheduledOperationManagementIntegration {

    enum TYPE {
        EMAIL_REPORT,
        JOB,
        TRANSPORTER_DISCOVERY,
        HYPERVISOR_DISCOVERY,
        BACKUP_REPOSITORY_DISCOVERY,
        TAPE_DISCOVERY,
        REPOSITORIES,
        SELF_BACKUP,
        SUPPORT_BUNDLE
    }

    void handleAutoUpdateConflict(Schedule schedule, int deferSeconds, HandleScheduleConflictCallback hscc);
}
