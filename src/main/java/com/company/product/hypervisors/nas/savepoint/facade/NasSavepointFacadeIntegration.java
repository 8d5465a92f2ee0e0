/*
 * Implements the savepoint facade integration for NAS by refusing creation, so no savepoint
 * metadata is ever produced here.
 */
package com.company.product.hypervisors.nas.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

public class NasSavepointFacadeIntegration implements SavepointFacadeIntegration {
  @Override
  public SavepointMetadataDto create(SavepointMetadata savepointMetadata) {
    // Callers get FeatureNotSupportedException instead of a result, so any savepoint flow that
    // reaches this integration stops at this point.
    throw new FeatureNotSupportedException();
  }
}
