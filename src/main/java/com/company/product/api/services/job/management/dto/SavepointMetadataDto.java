package com.company.product.api.services.job.management.dto;

/**
 * The hypervisor specific metadata of a savepoint, as the job management API returns it.
 */
public interface SavepointMetadataDto {
}
