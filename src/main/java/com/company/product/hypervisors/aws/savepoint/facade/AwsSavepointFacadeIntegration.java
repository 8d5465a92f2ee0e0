/*
 * Supplies the AWS savepoint facade integration, whose only method throws
 * FeatureNotSupportedException instead of building a metadata DTO.
 */
package com.company.product.hypervisors.aws.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

/**
 * AWS specific facade integration for savepoint related methods
 *
 */
public class AwsSavepointFacadeIntegration implements SavepointFacadeIntegration {

	/**
	 * Callers must handle this exception, because no DTO is ever produced for AWS.
	 */
	@Override
	public SavepointMetadataDto create(SavepointMetadata metadata) {
		throw new FeatureNotSupportedException();
	}

}
