/*
 * Rejects every request to turn Nutanix savepoint metadata into a SavepointMetadataDto by throwing
 * FeatureNotSupportedException, so the facade offers no metadata view for Nutanix savepoints.
 */
package com.company.product.hypervisors.nutanix.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

public class NutanixSavepointFacadeIntegration implements SavepointFacadeIntegration {

    @Override
    public SavepointMetadataDto create(SavepointMetadata metadata) {
        throw new FeatureNotSupportedException();
    }

}
