/*
 * Chainable bean of the installed license and its unit usage for each kind of workload, with
 * separate counts for Rtr and Monitoring. Every field is boxed, so any of them is null until set.
 */
package com.company.product.api.services.licensing.dto;

import com.company.product.api.licensing.LicensingConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * The installed license and the units in use.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LicenseInfoDto {
    private Boolean installed;
    private String client;
    private String serial;
    private LicensingConstants.TYPE type;
    private Boolean hasExpiration;
    private Long expiresIn;
    private Long freeUsagePeriodExpiresIn;
    private DateTime serverTime;
    private Integer usedSockets;
    private Integer usedVms;
    private Integer usedSocketsForRtr;
    private Integer usedVmsForRtr;
    private Integer usedSocketsForMonitoring;
    private Integer usedVmsForMonitoring;
    private Integer usedEc2Instances;
    private Integer usedPhysicalServers;
    private Integer usedPhysicalWorkstations;
    private Integer usedOffice365Users;
    private Integer usedOracleDatabases;
    /**
     * The one Long among the usage figures; the other counts are Integer.
     */
    private Long usedTotalNasSize;
    private Integer usedMiscellaneous;
}
