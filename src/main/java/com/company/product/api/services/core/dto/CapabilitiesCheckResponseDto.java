/*
 * Answer to a capability check, with one reason string for each capability.
 */
package com.company.product.api.services.core.dto;

import lombok.Getter;

/**
 * Why capabilities of a transporter can't be turned off (null for each that can).
 */
@Getter
public class CapabilitiesCheckResponseDto {
    private final String repositoryReason;
    private final String vmwareVsphereSupportReason;

    /**
     * Both fields are final and set only here. Lombok gives them getters and no setters.
     */
    public CapabilitiesCheckResponseDto(String repositoryReason, String vmwareVsphereSupportReason) {
        this.repositoryReason = repositoryReason;
        this.vmwareVsphereSupportReason = vmwareVsphereSupportReason;
    }
}
