/*
 * Presents tape activities and passes start, stop and remove requests to ActivityTapeService,
 * wrapping each failure in ActivityServiceException. Its detail view takes the specific type and
 * UUID from the tape record instead of from ActivityService, and it adds the tape run type. No
 * security or licensing annotation appears on its methods. remove is not part of
 * ActivityFacadeIntegration, so it can only be reached through this concrete class.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.integration.tape.model.ActivityTape;
import com.company.product.services.activity.core.integration.tape.service.ActivityTapeService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ActivityTapeFacadeIntegration implements ActivityFacadeIntegration {
    @Autowired
    GenericResolver gr;
    
    @Autowired
    private ActivityTapeService activityTapeRunService;
    
    @Autowired
    private ActivityService activityService;

    /**
     * Reads the tape record in a read-only transaction; its run type is exposed as
     * specificActivityRunType, a field that none of the other integrations here set.
     */
    @Override
    @Transactional(readOnly = true)
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            ActivityTape atr = activityTapeRunService.getByActivityId(activityId);
            Activity activity = atr.getActivity();
            
            // specificType is fixed to the name of the TAPE constant, and specificUuid is the tape
            // operation's UUID; content, source and target are null.
            return new ActivityDetailDto()
                .setId(activity.getId())
                .setName(activity.getName())
                .setContent(null)
                .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                .setSpecificActivityRunType(atr.getRunType())
                .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                .setStatusDesc(activity.getStatusDesc())
                .setSource(null)
                .setTarget(null)
                .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                .setSpecificType(Activity.TYPE.TAPE.name())
                .setSpecificUuid(atr.getOperationUuid())
                .setCreated(activity.getCreated())
                .setLastRunDateTime(activity.getLastRunDateTime());
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        return null;//do nothing for this activity type
    }

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityTapeRunService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Stops follow the same pattern as in the other integrations: a fixed manual reason is used
     * for each id, and ids are processed in order until the first exception, which is wrapped.
     */
    @Override
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            String reason = Lang.get("activity.stop.generic.reason");
            for (Long id : idList) {
                activityTapeRunService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
    
    /**
     * Deletes the activity through the tape service by id; like the other methods, it converts any
     * Throwable into ActivityServiceException.
     */
    public void remove(Long id) throws ActivityServiceException {
        try {
            activityTapeRunService.remove(id);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
            
    }
    
    
}
