/*
 * Presents job-run activities. getCommonInfo follows the job-run record to its activity, job
 * execution and job, and summarizes the job as a localized content line, while start and stop
 * delegate to ActivityJobRunService. Access checks are Spring Security expressions that call a
 * bean named JobSecurityCheckService with the request's authentication and the activity id or id
 * list. Start and stop also need the JOB_CAN_RUN_ADHOC license flag, and every failure inside the
 * public methods is rethrown as ActivityServiceException.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.activity.core.integration.job.service.ActivityJobRunService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.SiteRecoveryActionServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.licensing.instrumentation.Licensed;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ActivityJobRunFacadeIntegration implements ActivityFacadeIntegration {
    @Autowired
    private GenericResolver gr;
    
    @Autowired
    private ActivityJobRunService activityJobRunService;
    
    @Autowired
    private EventRenderingService eventRenderingService;
    
    @Autowired
    private ActivityService activityService;
    
    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;
    
    /**
     * The PreAuthorize expression is evaluated before the method body, with #activityId bound to
     * the parameter, so a refused caller never reaches the lookups below.
     */
    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("@JobSecurityCheckService.canViewActivityJob(authentication, #activityId)")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            // The job-run record is the entry point: the activity comes from it rather than from a
            // separate lookup, and its job execution id is resolved within the same read-only
            // transaction.
            ActivityJobRun ajr = activityJobRunService.getByActivityId(activityId);
            Activity activity = ajr.getActivity();
            JobExecution jobExecution = gr.get(JobExecution.class, ajr.getJobExecutionId());
            Job job = jobExecution.getJob();
            ActivitySpecificInfoDto asid = activityService.getActivitySpecificInfo(activity);
            
            String content = getContent(job);
            
            // Source and target text are left null for job runs; instead, targetId carries the job
            // execution id as a string and sourceId carries the job id.
            return new ActivityDetailDto()
                .setId(activity.getId())
                .setName(activity.getName())
                .setContent(content)
                .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                .setStatusDesc(activity.getStatusDesc())
                .setSource(null)
                .setTarget(null)
                .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                .setSpecificType(asid.getSpecificType())
                .setSpecificUuid(asid.getSpecificUuid())
                .setCreated(activity.getCreated())
                .setLastRunDateTime(activity.getLastRunDateTime())
                .setTargetId(jobExecution.getId().toString())
                .setSourceId(job.getId());
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
    
    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        return null;//do nothing for this activity type
    }
    
    @Override
    @PreAuthorize("@JobSecurityCheckService.canRunActivityJob(authentication, #activityId)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityJobRunService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
    
    /**
     * The permission check receives the whole id list at once, so a single expression decides for
     * the entire batch before any id is stopped.
     */
    @Override
    @PreAuthorize("@JobSecurityCheckService.canRunListActivityJob(authentication, #idList)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            String reason = Lang.get("activity.stop.generic.reason");
            // Stops run in list order, and an exception ends the loop and is wrapped, leaving
            // later ids untouched.
            for (Long id : idList) {
                activityJobRunService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
    
    /**
     * Builds the content line from the job type. Site recovery jobs are described by their action
     * count, and every other type by the count of its JobObject rows plus the source-object
     * wording for its hypervisor type.
     */
    private String getContent(Job job) {
        String content;
        switch (job.getType()) {
            case SITE_RECOVERY:
                int totalAction;
                // A failure to list the actions is not fatal: the count falls back to 0, so the
                // detail view still renders.
                try {
                    List<SiteRecoveryAction> allSiteRecoveryActions = siteRecoveryActionService.getByJob(job);
                    totalAction = allSiteRecoveryActions.size();
                }
                catch (SiteRecoveryActionServiceException e) {
                     totalAction = 0;
                }
                
                // A {0} placeholder is appended to the localized action text, and pluralFormat is
                // given the same count that the text was built with.
                content = RenderingUtils.pluralFormat(Lang.get("activity.site.recovery.action", totalAction) + "{0}", totalAction);
                break;
            default:
                // Counts JobObject instances whose job property equals this job; for example, 5
                // objects give content that starts with "5 ", followed by the plural-formatted
                // source object name.
                int jobObjectsCount = gr.getInstanceCount(JobObject.class, null, "job", job);

                // The descriptor is chosen by the job's hypervisor type, with no particular
                // activity event.
                JobTypeDescriptor descriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, job.getHvType());
                content = jobObjectsCount + " "
                          + RenderingUtils.pluralFormat(descriptor.getSourceObject(true) + "{0}", jobObjectsCount);
        }
        
        return content;
    }
}
