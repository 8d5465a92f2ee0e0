/*
 * Declares the single conversion, create, from processed savepoint metadata to the metadata DTO;
 * each implementation decides whether it offers it.
 */
package com.company.product.services.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.savepoint.processing.SavepointMetadata;

/**
 * Per hypervisor type: turns the metadata read from a savepoint into what the facade hands to the
 * user interface. Types that offer none throw FeatureNotSupportedException.
 */
public interface SavepointFacadeIntegration {

    SavepointMetadataDto create(SavepointMetadata metadata);
}
