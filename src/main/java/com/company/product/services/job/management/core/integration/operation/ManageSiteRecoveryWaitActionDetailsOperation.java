/*
 * Maps a wait action's duration and unit type between DTO and entity. create attaches new details
 * to the action, update overwrites both fields on the details already attached, and createDto
 * builds a fresh DTO. The unit is passed through DtoHelperService.convertTo with the target side's
 * TIME_TO_WAIT_TYPE class in each direction.
 */
package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryWaitActionDetailsDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryWaitActionDetails;

import org.springframework.stereotype.Component;

@Component
public class ManageSiteRecoveryWaitActionDetailsOperation implements ManageSiteRecoveryActionDetailsOperation {

    @Override
    public void create(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        SiteRecoveryWaitActionDetails actionDetails = new SiteRecoveryWaitActionDetails();

        SiteRecoveryWaitActionDetailsDto actionDetailsDto = actionDto.getSiteRecoveryWaitActionDetails();

        // The duration number is copied unchanged; only the unit type is converted between the DTO
        // and entity enums.
        actionDetails
                .setTimeToWait(actionDetailsDto.getTimeToWait())
                .setTimeToWaitType(DtoHelperService.convertTo(
                        SiteRecoveryWaitActionDetails.TIME_TO_WAIT_TYPE.class,
                        actionDetailsDto.getTimeToWaitType()));

        action.setSiteRecoveryWaitActionDetails(actionDetails);
    }

    @Override
    public void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        // update mutates the attached details in place, so they must already exist; a null here
        // throws when the setters are called.
        SiteRecoveryWaitActionDetails actionDetails = existingAction.getSiteRecoveryWaitActionDetails();

        SiteRecoveryWaitActionDetailsDto actionDetailsDto = actionDto.getSiteRecoveryWaitActionDetails();

        actionDetails
                .setTimeToWait(actionDetailsDto.getTimeToWait())
                .setTimeToWaitType(DtoHelperService.convertTo(
                        SiteRecoveryWaitActionDetails.TIME_TO_WAIT_TYPE.class,
                        actionDetailsDto.getTimeToWaitType()));
    }

    @Override
    public void createDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        SiteRecoveryWaitActionDetailsDto actionDetailsDto = new SiteRecoveryWaitActionDetailsDto();

        // The entity must already have wait details attached, since they are read without a check.
        SiteRecoveryWaitActionDetails actionDetails = action.getSiteRecoveryWaitActionDetails();

        actionDetailsDto
                .setTimeToWait(actionDetails.getTimeToWait())
                .setTimeToWaitType(DtoHelperService.convertTo(
                        SiteRecoveryWaitActionDetailsDto.TIME_TO_WAIT_TYPE.class,
                        actionDetails.getTimeToWaitType()));

        actionDto.setSiteRecoveryWaitActionDetails(actionDetailsDto);
    }
}
