/*
 * Converts run-script action details between the DTO and the model, including the target type
 * enum, location, script path, credentials and SSH port. createDto never sends the stored password
 * and puts the placeholder literal in its place. update swaps that literal back for the stored
 * value, so a client can send the details back unchanged without wiping the password. create
 * stores whatever password it receives and does no placeholder check.
 */
package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryRunScriptActionDetailsDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunScriptActionDetails;

import org.springframework.stereotype.Component;

@Component
public class ManageSiteRecoveryRunScriptActionDetailsOperation implements ManageSiteRecoveryActionDetailsOperation {

    @Override
    public void create(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // A new details object is filled from scratch; the password is copied as received.
        SiteRecoveryRunScriptActionDetails actionDetails = new SiteRecoveryRunScriptActionDetails();
        SiteRecoveryRunScriptActionDetailsDto actionDetailsDto = actionDto.getSiteRecoveryRunScriptActionDetails();
        
        // The model and DTO define separate TARGET_TYPE enums, which DtoHelperService.convertTo
        // maps between.
        SiteRecoveryRunScriptActionDetails.TARGET_TYPE targetType = DtoHelperService.convertTo(
                SiteRecoveryRunScriptActionDetails.TARGET_TYPE.class, actionDetailsDto.getTargetType());
        
        actionDetails
            .setTargetType(targetType)
            .setTargetVid(actionDetailsDto.getTargetVid())
            .setTargetIpHostname(actionDetailsDto.getTargetIpHostname())
            .setScriptPath(actionDetailsDto.getScriptPath())
            .setCredentialVid(actionDetailsDto.getCredentialVid())
            .setUsername(actionDetailsDto.getUsername())
            .setPassword(actionDetailsDto.getPassword())
            .setSshPort(actionDetailsDto.getSshPort());
        
        action.setSiteRecoveryRunScriptActionDetails(actionDetails);
    }

    @Override
    public void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        // The stored details are changed in place; only the password keeps its stored value, and
        // only when the placeholder comes back.
        SiteRecoveryRunScriptActionDetails actionDetails = existingAction.getSiteRecoveryRunScriptActionDetails();
        SiteRecoveryRunScriptActionDetailsDto actionDetailsDto = actionDto.getSiteRecoveryRunScriptActionDetails();
        
        // The placeholder password sent to clients means "keep the stored password"
        String password = "$FAKE_PASSWORD$".equals(actionDetailsDto.getPassword())
                ? actionDetails.getPassword() : actionDetailsDto.getPassword();
        
        // Same enum conversion as in create.
        SiteRecoveryRunScriptActionDetails.TARGET_TYPE targetType = DtoHelperService.convertTo(
                SiteRecoveryRunScriptActionDetails.TARGET_TYPE.class, actionDetailsDto.getTargetType());

        // Every other field is overwritten from the DTO, including nulls.
        actionDetails
            .setTargetType(targetType)
            .setTargetVid(actionDetailsDto.getTargetVid())
            .setTargetIpHostname(actionDetailsDto.getTargetIpHostname())
            .setScriptPath(actionDetailsDto.getScriptPath())
            .setCredentialVid(actionDetailsDto.getCredentialVid())
            .setUsername(actionDetailsDto.getUsername())
            .setPassword(password)
            .setSshPort(actionDetailsDto.getSshPort());
    }

    @Override
    public void createDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // A fresh DTO is built from the stored details and attached to the action DTO.
        SiteRecoveryRunScriptActionDetailsDto actionDetailsDto = new SiteRecoveryRunScriptActionDetailsDto();
        SiteRecoveryRunScriptActionDetails actionDetails = action.getSiteRecoveryRunScriptActionDetails();
        
        SiteRecoveryRunScriptActionDetailsDto.TARGET_TYPE targetType = DtoHelperService.convertTo(
                SiteRecoveryRunScriptActionDetailsDto.TARGET_TYPE.class, actionDetails.getTargetType());
        
        actionDetailsDto
            .setTargetType(targetType)
            .setTargetVid(actionDetails.getTargetVid())
            .setTargetIpHostname(actionDetails.getTargetIpHostname())
            .setScriptPath(actionDetails.getScriptPath())
            .setCredentialVid(actionDetails.getCredentialVid())
            .setUsername(actionDetails.getUsername())
            .setPassword("$FAKE_PASSWORD$")
            .setSshPort(actionDetails.getSshPort());
        
        actionDto.setSiteRecoveryRunScriptActionDetails(actionDetailsDto);
    }

}
