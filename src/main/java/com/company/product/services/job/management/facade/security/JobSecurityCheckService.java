/*
 * Answers yes/no permission questions for job operations by turning a job type, job id, activity
 * id or request DTO into a Job.TYPE, then into a permission name built from the AREAS table.
 * Checks by id load the Job through the injected GenericResolver; activity checks follow
 * ActivityJobRun to JobExecution to Job. Any missing link yields false. The static checks read the
 * authentication from SecurityContextHolder, while the instance checks take it as an argument, and
 * all of them end in hasManage, hasEdit or hasPermission. List checks pass only when every id
 * passes, and a null list fails.
 */
package com.company.product.services.job.management.facade.security;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.PostMessageRequestDto;
import com.company.product.api.services.job.management.dto.RunRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobRetentionPolicyDto;
import com.company.product.api.services.job.management.dto.SaveJobSchedulesDto;
import com.company.product.api.services.job.management.dto.StopRequestDto;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import java.util.EnumMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Permission checks of the job facades. Each job type has its own permission area: managing a job
 * needs PERMISSION_MANAGE_&lt;AREA&gt;_JOB, and editing the options, network and re-IP steps needs
 * the matching PERMISSION_EDIT_&lt;AREA&gt;_JOB_&lt;STEP&gt;. Viewing needs PERMISSION_ACCESS_JOB.
 * Every check fails for an authentication that is not a UserAuthenticationToken.
 */
@Service("JobSecurityCheckService")
public class JobSecurityCheckService {

    /**
     * Holding this alone lets a user pass canViewAnyJob; hasView also accepts the manage
     * permission of the job's own type instead.
     */
    private static final String PERMISSION_VIEW = "PERMISSION_ACCESS_JOB";

    /**
     * Permission area of each job type. Types without an area, such as file recovery, cannot be
     * managed as jobs.
     */
    private static final Map<Job.TYPE, String> AREAS = new EnumMap<>(Job.TYPE.class);

    static {
        // Each value is the area part of the permission names; BACKUP, for example, is checked as
        // PERMISSION_MANAGE_BACKUP_JOB and PERMISSION_EDIT_BACKUP_JOB_OPTIONS.
        AREAS.put(Job.TYPE.BACKUP, "BACKUP");
        AREAS.put(Job.TYPE.BACKUP_COPY, "BACKUP_COPY");
        AREAS.put(Job.TYPE.REPLICATION, "REPLICATION");
        // The area need not match the enum name: RECOVERY_VMS is checked as
        // PERMISSION_MANAGE_FULL_RECOVERY_JOB.
        AREAS.put(Job.TYPE.RECOVERY_VMS, "FULL_RECOVERY");
        AREAS.put(Job.TYPE.FLASH_BOOT, "FLASH_BOOT");
        AREAS.put(Job.TYPE.REPLICA_FAILOVER, "FAILOVER_TO_REPLICA");
        AREAS.put(Job.TYPE.REPLICA_FAILBACK, "REPLICA_FAILBACK");
        AREAS.put(Job.TYPE.SITE_RECOVERY, "SITE_RECOVERY");
        AREAS.put(Job.TYPE.RECOVERY_VMS_FROM_TAPE, "FROM_TAPE_TO_BACKUP_RECOVERY");
        AREAS.put(Job.TYPE.RECOVERY_ORACLE_DATABASE, "ORACLE_DATABASE_RECOVERY");
        AREAS.put(Job.TYPE.REAL_TIME_REPLICATION, "REAL_TIME_REPLICATION");
        // Both real-time replication types share one area, so the same permission covers both, and
        // canRunDataConsistencyCheck accepts it as well.
        AREAS.put(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, "REAL_TIME_REPLICATION");
    }

    /**
     * Used only to load jobs, activity job runs and executions for the checks that take an id.
     */
    @Autowired
    private GenericResolver gr;

    // ------------------------------------------------------------------------
    // Static checks against the current user
    // ------------------------------------------------------------------------

    public static boolean canCreateJob(String jobType) {
        // Reads the current thread's security context and converts the string to Job.TYPE; a type
        // missing from AREAS yields false.
        return hasManage(SecurityContextHolder.getContext().getAuthentication(), DtoHelperService.convertTo(Job.TYPE.class, jobType));
    }

    public static boolean canEditJob(String jobType) {
        // Editing a whole job needs exactly what creating one needs: the manage permission of its
        // area.
        return canCreateJob(jobType);
    }

    /**
     * The source, destination, schedule and retention steps go with managing the job; the
     * options, network mapping and re-IP steps each need their own edit permission.
     */
    public static boolean canEdit(ApiConstants.JOB_TYPE jobType, ApiConstants.JOB_EDITOR_STEPS step) {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The API job type is converted to the internal Job.TYPE before the AREAS lookup, so a
        // type without an area fails every step.
        final Job.TYPE type = DtoHelperService.convertTo(Job.TYPE.class, jobType);
        switch (step) {
            case OPTIONS:
                // BACKUP with OPTIONS, for example, asks for PERMISSION_EDIT_BACKUP_JOB_OPTIONS.
                return hasEdit(authentication, type, "OPTIONS");
            case NETWORK_MAPPING:
                return hasEdit(authentication, type, "NETWORK");
            case REIP:
                // The suffix is RE_IP, so REPLICATION gives PERMISSION_EDIT_REPLICATION_JOB_RE_IP.
                return hasEdit(authentication, type, "RE_IP");
            default:
                // Any step not listed above falls back to the manage permission.
                return hasManage(authentication, type);
        }
    }

    public static boolean hasView(Authentication authentication, Job.TYPE type) {
        // Either permission suffices; a null type still passes for a holder of the view
        // permission, because hasManage is reached only when that check fails.
        return hasPermission(authentication, PERMISSION_VIEW) || hasManage(authentication, type);
    }

    // ------------------------------------------------------------------------
    // Checks of the facade annotations
    // ------------------------------------------------------------------------

    public boolean canViewAnyJob(Authentication authentication) {
        // Only the general view permission counts here; manage permissions of single types do not
        // satisfy this check.
        return hasPermission(authentication, PERMISSION_VIEW);
    }

    public boolean canViewJob(Authentication authentication, Long id) {
        // A null or unknown id fails because getJob returns null and there is no type to check.
        final Job job = getJob(id);
        return job != null && hasView(authentication, job.getType());
    }

    public boolean canSave(Authentication authentication, JobDto dto) {
        // The type carried in the DTO is checked directly and nothing is loaded from storage.
        return dto != null && hasManage(authentication, DtoHelperService.convertTo(Job.TYPE.class, dto.getType()));
    }

    public boolean canSaveJobSchedules(Authentication authentication, SaveJobSchedulesDto dto) {
        // Authority comes from the stored job named by the DTO's job id, so the check fails when
        // that job does not exist.
        return dto != null && canManage(authentication, dto.getJobId());
    }

    public boolean canSaveJobRetentionPolicy(Authentication authentication, SaveJobRetentionPolicyDto dto) {
        return dto != null && canManage(authentication, dto.getJobId());
    }

    public boolean canManage(Authentication authentication, Long id) {
        // A null id or an id with no stored job returns false before any permission lookup.
        final Job job = getJob(id);
        return job != null && hasManage(authentication, job.getType());
    }

    public boolean canManage(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        // Same permission as the id overload, but taken from the type without loading a job.
        return hasManage(authentication, DtoHelperService.convertTo(Job.TYPE.class, jobType));
    }

    public boolean canGetJobForEditing(Authentication authentication, Long id) {
        return canManage(authentication, id);
    }

    public boolean canRename(Authentication authentication, Long id) {
        return canManage(authentication, id);
    }

    public boolean canClone(Authentication authentication, Long id) {
        return canManage(authentication, id);
    }

    public boolean canEnableOrDelete(Authentication authentication, Long id) {
        return canManage(authentication, id);
    }

    public boolean canEnableOrDelete(Authentication authentication, Job.TYPE type) {
        // Checks the type directly, without loading a job.
        return hasManage(authentication, type);
    }

    public boolean canEnableOrDeleteListJobs(Long[] idList) {
        // Unlike its neighbours, this check reads the authentication from SecurityContextHolder;
        // an empty array passes and a null array fails.
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return canManageAll(authentication, idList);
    }

    public boolean canEnableDataConsistencyCheck(Authentication authentication, Long id) {
        return canManage(authentication, id);
    }

    public boolean canRunDataConsistencyCheck(Authentication authentication) {
        // Not tied to a job id: any holder of the real-time replication manage permission passes.
        return hasManage(authentication, Job.TYPE.REAL_TIME_REPLICATION);
    }

    public boolean canEditBasedOnType(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        return canManage(authentication, jobType);
    }

    public boolean canEditJobSource(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        return canManage(authentication, jobType);
    }

    public boolean canEditJobTarget(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        return canManage(authentication, jobType);
    }

    public boolean canEditJobSchedule(Authentication authentication, ApiConstants.JOB_TYPE jobType) {
        return canManage(authentication, jobType);
    }

    /**
     * True when the user may edit the options of at least one job type.
     */
    public boolean canEditJobOptions(Authentication authentication) {
        // EnumMap iterates its keys in enum order, and the loop stops at the first type granted;
        // types outside AREAS are never examined.
        for (Job.TYPE type : AREAS.keySet()) {
            if (hasEdit(authentication, type, "OPTIONS")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changing the destination of many jobs at once is a backup and backup copy feature.
     */
    public boolean canChangeBulkJobsDestination(Authentication authentication) {
        return hasManage(authentication, Job.TYPE.BACKUP) || hasManage(authentication, Job.TYPE.BACKUP_COPY);
    }

    public boolean canRun(Authentication authentication, RunRequestDto request) {
        // Every job id in the request must pass canManage; one unknown or unmanageable id rejects
        // the whole request.
        return request != null && canManageAll(authentication, request.getJobIds());
    }

    public boolean canRun(Authentication authentication, StopRequestDto request) {
        // Stopping needs the same manage permission as running.
        return request != null && canManageAll(authentication, request.getJobIds());
    }

    public boolean canRun(Authentication authentication, PostMessageRequestDto request) {
        // A message concerns a single job, so only that job id is checked.
        return request != null && canManage(authentication, request.getJobId());
    }

    public boolean canViewActivityJob(Authentication authentication, Long activityId) {
        // The job is found through the activity's job run and its execution; any broken link
        // yields false.
        final Job job = getActivityJob(activityId);
        return job != null && hasView(authentication, job.getType());
    }

    public boolean canRunActivityJob(Authentication authentication, Long activityId) {
        final Job job = getActivityJob(activityId);
        return job != null && hasManage(authentication, job.getType());
    }

    public boolean canRunListActivityJob(Authentication authentication, Long[] idList) {
        // Null fails, while an empty array passes because the loop has nothing to reject. Each id
        // loads its own chain of records.
        if (idList == null) {
            return false;
        }
        for (Long activityId : idList) {
            if (!canRunActivityJob(authentication, activityId)) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    private boolean canManageAll(Authentication authentication, Long[] idList) {
        // Shared by the run, stop and bulk enable or delete checks; it stops at the first id that
        // fails, so later ids are never loaded.
        if (idList == null) {
            return false;
        }
        for (Long id : idList) {
            if (!canManage(authentication, id)) {
                return false;
            }
        }
        return true;
    }

    private Job getJob(Long id) {
        // The guard keeps a null id from reaching the resolver.
        return id == null ? null : gr.get(Job.class, id);
    }

    private Job getActivityJob(Long activityId) {
        if (activityId == null) {
            return null;
        }
        // Finds the job run whose activity.id matches; when there is none, the activity has no job
        // and null is returned.
        final ActivityJobRun activityJobRun = gr.getSingleByAttribute(ActivityJobRun.class, null, "activity.id", activityId);
        if (activityJobRun == null) {
            return null;
        }
        // The run holds only the execution id, so the execution is loaded separately to reach its
        // job.
        final JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
        return jobExecution == null ? null : jobExecution.getJob();
    }

    static boolean hasManage(Authentication authentication, Job.TYPE type) {
        // A null type, or one absent from AREAS, leaves area null, which fails the check before
        // any permission name is built.
        final String area = type == null ? null : AREAS.get(type);
        // REPLICA_FAILOVER, for example, yields PERMISSION_MANAGE_FAILOVER_TO_REPLICA_JOB.
        return area != null && hasPermission(authentication, "PERMISSION_MANAGE_" + area + "_JOB");
    }

    static boolean hasEdit(Authentication authentication, Job.TYPE type, String step) {
        final String area = type == null ? null : AREAS.get(type);
        // FLASH_BOOT with NETWORK, for example, yields PERMISSION_EDIT_FLASH_BOOT_JOB_NETWORK.
        return area != null && hasPermission(authentication, "PERMISSION_EDIT_" + area + "_JOB_" + step);
    }

    private static boolean hasPermission(Authentication authentication, String permission) {
        // instanceof is false for null, so a missing authentication, or a token of any other
        // class, is always denied.
        return authentication instanceof UserAuthenticationToken
                && ((UserAuthenticationToken) authentication).hasPermission(permission);
    }
}
