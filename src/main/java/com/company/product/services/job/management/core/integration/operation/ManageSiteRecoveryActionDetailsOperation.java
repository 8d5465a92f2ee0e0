/*
 * Defines per-type handlers that copy one kind of action details between a SiteRecoveryAction
 * entity and its DTO, in both directions.
 */
package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

/**
 * Interface used for different methods of saving different actions details.
 */
public interface ManageSiteRecoveryActionDetailsOperation {
    void create(SiteRecoveryAction action, SiteRecoveryActionDto actionDto);

    void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto);

    /**
     * The default removal does nothing and ignores keepPhysicalItems, so a handler that needs
     * cleanup must override it.
     */
    default void remove(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {return;};

    void createDto(SiteRecoveryAction action,SiteRecoveryActionDto actionDto);
}
