/*
 * Configuration status flags. All are primitive booleans that default to false, so a flag never
 * set reads as not configured.
 */
package com.company.product.api.services.configuration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Which parts of the product are configured.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProductConfigurationResponseDto {
    private boolean inventoryServiceConfigured;
    private boolean backupServiceConfigured;
    private boolean transporterServiceConfigured;
    /**
     * allConfigured and mandatoryConfigured are stored values, not computed from the three service
     * flags.
     */
    private boolean allConfigured;
    private boolean mandatoryConfigured;
    private boolean hasBackups;
    private boolean hasTapeDevices;
}
