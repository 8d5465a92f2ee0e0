/*
 * Office 365 savepoint facade hook. Turning savepoint metadata into a SavepointMetadataDto is not
 * supported, so create throws FeatureNotSupportedException for any input, including null.
 */
package com.company.product.hypervisors.office365.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

public class Office365SavepointFacadeIntegration implements SavepointFacadeIntegration {

    @Override
    public SavepointMetadataDto create(SavepointMetadata metadata) {
        throw new FeatureNotSupportedException();
    }
}
