/*
 * Chainable licensing snapshot, the type returned by LicensingManagement.getStateSnapshot. It
 * holds the license identity and type, timers for expiry, grace period and maintenance end, and
 * limited-mode flags. It also holds units allocated per workload kind, global socket limits and a
 * free-form map of string properties. Every field is boxed, so any may be null.
 */
package com.company.product.api.services.licensing.dto;

import com.company.product.api.licensing.LicensingConstants;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Licensing state of the tenant: the installed license, its limits and the units allocated to tenants.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LicensingStateDto {
    private Boolean installed;
    private String identifier;
    private LicensingConstants.TYPE type;
    private Boolean hasExpiration;
    private Long expiresIn;
    private Long gracePeriodEndsIn;
    private Boolean hasMaintenanceEnd;
    private Long maintenanceEndsIn;
    private Boolean limitedMode;
    private Boolean perpetualWithSubscriptionLimitedMode;
    private Long freeUsagePeriodExpiresIn;
    private Integer allocated;
    private Integer allocatedEc2Instances;
    private Integer allocatedPhysicalServers;
    private Integer allocatedPhysicalWorkstations;
    private Integer allocatedOffice365Users;
    private Integer allocatedOracleDatabases;
    private Long allocatedTotalNasSize;
    private Integer allocatedForRtr;
    private Integer allocatedForMonitoring;
    private Integer globalSocketLimit;
    private Integer globalSocketLimitForRtr;
    private Integer globalSocketLimitForMonitoring;
    private Map<String, String> properties;
}
