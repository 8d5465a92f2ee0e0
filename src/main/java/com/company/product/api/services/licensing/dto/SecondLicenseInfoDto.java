/*
 * Chainable bean of the expiry, maintenance and limited-mode figures of a second license; every
 * field is boxed and may be null.
 */
package com.company.product.api.services.licensing.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The second license offered to try, which is not installed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SecondLicenseInfoDto {
    private Boolean installed;
    private Boolean hasExpiration;
    private Long expiresIn;
    private Boolean hasMaintenanceEnd;
    private Long maintenanceEndsIn;
    private Long maintenanceEndDate;
    private Boolean limitedMode;
    private Boolean perpetualWithSubscriptionLimitedMode;
}
