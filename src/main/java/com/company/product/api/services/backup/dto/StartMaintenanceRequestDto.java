/*
 * Maintenance start request, built with chained setters.
 */
package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Starts maintenance of the repository with the given id; at least one of the three tasks must be
 * requested.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StartMaintenanceRequestDto {
    private Long id;
    /**
     * These Boolean flags are boxed and can be null as well as true or false, so readers must
     * handle null before unboxing.
     */
    private Boolean selfHealing;
    private Boolean spaceReclaim;
    private Boolean verifyBackups;
    private Boolean interruptSpaceReclaim;
}
