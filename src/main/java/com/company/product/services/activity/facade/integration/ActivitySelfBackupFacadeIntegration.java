/*
 * Presents self-backup activities and forwards start and stop to ActivitySelfBackupService,
 * wrapping each failure in ActivityServiceException. Reading requires PERMISSION_VIEW_SELF_BACKUP,
 * while starting and stopping require PERMISSION_MANAGE_SELF_BACKUP, so a user can be allowed to
 * see these activities without being able to control them.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.selfbackup.model.ActivitySelfBackup;
import com.company.product.services.activity.core.integration.selfbackup.service.ActivitySelfBackupService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ActivitySelfBackupFacadeIntegration implements ActivityFacadeIntegration {
    @Autowired
    private ActivitySelfBackupService activitySelfBackupService;

    @Autowired
    private ActivityService activityService;

    /**
     * Reads in a read-only transaction, starting from the self-backup record, whose activity
     * supplies the common fields; content, source and target are set to null.
     */
    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_SELF_BACKUP")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            ActivitySelfBackup asb = activitySelfBackupService.getByActivityId(activityId);
            Activity activity = asb.getActivity();
            // Specific type and UUID are delegated to ActivityService, as in the export and
            // job-run integrations.
            ActivitySpecificInfoDto asid = activityService.getActivitySpecificInfo(activity);

            return new ActivityDetailDto()
                .setId(activity.getId())
                .setName(activity.getName())
                .setContent(null)
                .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                .setStatusDesc(activity.getStatusDesc())
                .setSource(null)
                .setTarget(null)
                .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                .setCreated(activity.getCreated())
                .setLastRunDateTime(activity.getLastRunDateTime())
                .setSpecificType(asid.getSpecificType())
                .setSpecificUuid(asid.getSpecificUuid());
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long id) throws ActivityServiceException {
        return null;
    }

    @Override
    @Secured("PERMISSION_MANAGE_SELF_BACKUP")
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activitySelfBackupService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    @Secured("PERMISSION_MANAGE_SELF_BACKUP")
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            String reason = Lang.get("activity.stop.generic.reason");
            for (Long id : idList) {
                activitySelfBackupService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
    
}
