/*
 * Copies attach/detach repository details, which hold only a repositoryVid, between a
 * SiteRecoveryAction and its DTO. create builds a new details object from the DTO and sets it on
 * the action. update overwrites the repositoryVid on the details the action already holds.
 * createDto builds a new details DTO from the entity and sets it on the action DTO.
 */
package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryAttachDetachRepoActionDetailsDto;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryAttachDetachRepoActionDetails;

import org.springframework.stereotype.Component;

@Component
public class ManageSiteRecoveryAttachDetachRepoActionDetailsOperation implements ManageSiteRecoveryActionDetailsOperation {

    @Override
    public void create(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // A new details object is built on every call and is set on the action only after it is
        // filled. The DTO must carry attach/detach details, or the chained call below dereferences
        // null and throws NullPointerException.
        SiteRecoveryAttachDetachRepoActionDetails attachDetachRepoActionDetails = new SiteRecoveryAttachDetachRepoActionDetails();
        SiteRecoveryAttachDetachRepoActionDetailsDto attachDetachRepoActionDetailsDto =  actionDto.getSiteRecoveryAttachDetachRepoActionDetails();

        attachDetachRepoActionDetails
            .setRepositoryVid(attachDetachRepoActionDetailsDto.getRepositoryVid());

        action.setSiteRecoveryAttachDetachRepoActionDetails(attachDetachRepoActionDetails);
    }

    @Override
    public void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        // The existing details are changed in place and no new object is made, so the action must
        // already hold attach/detach details.
        SiteRecoveryAttachDetachRepoActionDetails attachDetachRepoActionDetails = existingAction.getSiteRecoveryAttachDetachRepoActionDetails ();
        SiteRecoveryAttachDetachRepoActionDetailsDto attachDetachRepoActionDetailsDto = actionDto.getSiteRecoveryAttachDetachRepoActionDetails();

        attachDetachRepoActionDetails
            .setRepositoryVid(attachDetachRepoActionDetailsDto.getRepositoryVid());
    }

    @Override
    public void createDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // createDto always builds a fresh DTO, so nothing in the DTO's previous details is kept.
        SiteRecoveryAttachDetachRepoActionDetailsDto attachDetachRepoActionDetailsDto = new SiteRecoveryAttachDetachRepoActionDetailsDto();
        SiteRecoveryAttachDetachRepoActionDetails attachDetachRepoActionDetails = action.getSiteRecoveryAttachDetachRepoActionDetails();

        attachDetachRepoActionDetailsDto
            .setRepositoryVid(attachDetachRepoActionDetails.getRepositoryVid());

        actionDto.setSiteRecoveryAttachDetachRepoActionDetails(attachDetachRepoActionDetailsDto);
    }

}
