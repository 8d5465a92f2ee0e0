/*
 * Static helpers that turn job model values into counts, permission answers, event activities and
 * localized display text. None of the methods keeps state, and each can be called on its own. Most
 * map an enum through a switch to either a Lang message key or an EventConstants activity, and
 * throw FeatureNotSupportedException for constants they do not handle. hasPermissionOn is the
 * exception: it reads the Spring Security context, so its answer depends on the authentication
 * bound to the calling thread.
 */
package com.company.product.services.job.management;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@SuppressWarnings("WeakerAccess")
public class JobUtils {
    /**
     * Counts the job's objects whose runtime status is RUNNING_VM, and every other status adds
     * nothing. For example, statuses RUNNING_VM, any other, RUNNING_VM give 2. Each object must
     * carry runtime info with a non-null status, because switching on a null enum throws
     * NullPointerException.
     */
    public static int countFlashBootRunningVm(Job job) {
        int counter = 0;
        for (JobObject jobObject : job.getObjects()) {
            JobObjectRuntimeInfo.STATUS flashBootStatus = jobObject.getJobObjectRuntimeInfo().getStatus();
            switch (flashBootStatus) {
                case RUNNING_VM:
                    counter++;
                    break;
                default:
                    break;
            }
        }
        return counter;
    }

    /**
     * Returns true as soon as one listed permission is held. It returns false for an empty list,
     * and also when the current authentication is absent or is not a UserAuthenticationToken.
     */
    public static boolean hasPermissionOn(List<String> permissionChecks) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof UserAuthenticationToken) {
            UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
            for (String role : permissionChecks) {
                if (auth.hasPermission(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only NONE, BOOT_VERIFICATION and SCREENSHOT_VERIFICATION have reporting keys. The chosen key
     * is resolved through Lang at the end, and any other constant throws before lookup.
     */
    public static String getVmVerificationTypeDisplayText(JobOptions.VM_VERIFICATION_TYPE vmVerificationType) {
        String key;
        switch (vmVerificationType) {
            case NONE:
                key = "service.reporting.vm.verification.none";
                break;

            case BOOT_VERIFICATION:
                key = "service.reporting.vm.verification.boot";
                break;

            case SCREENSHOT_VERIFICATION:
                key = "service.reporting.vm.verification.screenshot";
                break;

            default:
                throw new FeatureNotSupportedException("unsupported option: " + vmVerificationType);
        }

        return Lang.get(key);
    }

    /**
     * Most job types map to the activity of the same name. The exceptions are RECOVERY_VMS, which
     * maps to RECOVER_VM, the two plain replica failover/failback types, which map to FAILOVER and
     * FAILBACK, and Oracle database recovery, which maps to the generic RECOVER_BACKUP.
     * targetStorageType is consulted only for tape recovery.
     */
    public static EventConstants.ACTIVITY toEventActivity(Job.TYPE jobType, Job.TARGET_STORAGE_TYPE targetStorageType) {
        EventConstants.ACTIVITY activity;

        switch (jobType) {
            case REPLICATION:
                activity = EventConstants.ACTIVITY.REPLICATION;
                break;
            case REAL_TIME_REPLICATION:
                activity = EventConstants.ACTIVITY.REAL_TIME_REPLICATION;
                break;
            case BACKUP:
                activity = EventConstants.ACTIVITY.BACKUP;
                break;
            case RECOVERY_VMS:
                activity = EventConstants.ACTIVITY.RECOVER_VM;
                break;
            case BACKUP_COPY:
                activity = EventConstants.ACTIVITY.BACKUP_COPY;
                break;
            case FLASH_BOOT:
                activity = EventConstants.ACTIVITY.FLASH_BOOT;
                break;
            case REPLICA_FAILOVER:
                activity = EventConstants.ACTIVITY.FAILOVER;
                break;
            case REAL_TIME_REPLICA_FAILOVER:
                activity = EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER;
                break;
            case SITE_RECOVERY:
                activity = EventConstants.ACTIVITY.SITE_RECOVERY;
                break;
            case REPLICA_FAILBACK:
                activity = EventConstants.ACTIVITY.FAILBACK;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                // A DISK target means the tape backup is restored into a repository. Any other
                // value, including null, is treated as restoring to a VM.
                if (Job.TARGET_STORAGE_TYPE.DISK == targetStorageType) {
                    activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
                } else {
                    activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
                }
                break;
            case RECOVERY_ORACLE_DATABASE:
                activity = EventConstants.ACTIVITY.RECOVER_BACKUP;
                break;
            // Job types without a matching activity throw here instead of producing a default
            // activity.
            default:
                throw new FeatureNotSupportedException("unsupported job type: " + jobType);
        }
        return activity;
    }

    public static String renderJobScheduleName(JobScheduleProperties jobSchedule, boolean isScheduled) {
        String scheduleName;
        // Manual runs, and scheduled runs with no schedule object, both get the manual-execution
        // text.
        if (isScheduled && jobSchedule != null) {
            // A non-null, non-empty schedule name is shown as is. For a null or "" name, the
            // localized position template is filled with the schedule's position instead.
            if (jobSchedule.getScheduleName() != null && (jobSchedule.getScheduleName() == null || !jobSchedule.getScheduleName().equals(""))) {
                scheduleName = jobSchedule.getScheduleName();
            } else {
                scheduleName = Lang.get("services.job.execution.schedule.position.text", jobSchedule.getPosition());
            }
        } else {
            scheduleName = Lang.get("services.job.execution.manual.text");
        }
        return scheduleName;
    }

    public static boolean isJobSpeedSupported(ApiConstants.JOB_TYPE jobType, ApiConstants.HvType hvType) {
        // Speed is reported as unsupported only for site recovery jobs and for replication jobs on
        // AWS. The equals calls are made on the constants, so null arguments compare unequal and
        // the method returns true.
        return !ApiConstants.JOB_TYPE.SITE_RECOVERY.equals(jobType)
                && !(ApiConstants.JOB_TYPE.REPLICATION.equals(jobType) && ApiConstants.HvType.AWS.equals(hvType));
    }

    /**
     * Renders job schedule retention type
     *
     * @return i18n message related to the scheduleRetentionType {@link JobScheduleConstants.ScheduleRetentionType}
     */
    public static String renderJobScheduleRetentionTypeText(JobScheduleConstants.ScheduleRetentionType scheduleRetentionType) {
        // Each of the five retention types has its own rendering key, and RUN_AFTER_JOB uses the
        // AFTER_JOB key. Any other constant throws.
        switch (scheduleRetentionType) {
            case WEEKLY:
                return Lang.get("service.rendering.WEEKLY");
            case MONTHLY:
                return Lang.get("service.rendering.MONTHLY");
            case YEARLY:
                return Lang.get("service.rendering.YEARLY");
            case PERIODIC:
                return Lang.get("service.rendering.PERIODIC");
            case RUN_AFTER_JOB:
                return Lang.get("service.rendering.AFTER_JOB");
            default:
                throw new FeatureNotSupportedException("Unknown schedule retention type: " + scheduleRetentionType);
        }
    }

    /**
     * Renders job schedule retention text
     *
     * @return i18n rendering of savepoint custom number and type
     */
    public static String renderJobScheduleRetentionText(Integer customKeepSavepointCount, JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType) {
        // All four units share one retention template, filled with the count and a unit word. A
        // count of exactly 1 picks the singular word and any other count the plural; for example,
        // 3 with WEEKS passes 3 and the WEEKS text. A null count throws NullPointerException when
        // unboxed for the comparison with 1.
        switch (customKeepSavepointType) {
            case DAYS:
                return Lang.get("service.rendering.schedule.retention.text", customKeepSavepointCount,
                        customKeepSavepointCount == 1 ? Lang.get("service.rendering.DAY") : Lang.get("service.rendering.DAYS"));
            case WEEKS:
                return Lang.get("service.rendering.schedule.retention.text", customKeepSavepointCount,
                        customKeepSavepointCount == 1 ? Lang.get("service.rendering.WEEK") : Lang.get("service.rendering.WEEKS"));
            case MONTHS:
                return Lang.get("service.rendering.schedule.retention.text", customKeepSavepointCount,
                        customKeepSavepointCount == 1 ? Lang.get("service.rendering.MONTH") : Lang.get("service.rendering.MONTHS"));
            case YEARS:
                return Lang.get("service.rendering.schedule.retention.text", customKeepSavepointCount,
                        customKeepSavepointCount == 1 ? Lang.get("service.rendering.YEAR") : Lang.get("service.rendering.YEARS"));
            default:
                throw new FeatureNotSupportedException("Unknown custom keep savepoint type: " + customKeepSavepointType);
        }
    }
}
