/*
 * Chainable bean for one remote tenant: used and allocated backup storage as Long, a nested
 * LicenseInfoDto, and the units still available for each workload kind, matching the used counts
 * in LicenseInfoDto.
 */
package com.company.product.api.services.licensing.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * License use of a remote tenant: its license, backup storage and the units still available.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoteTenantUsageDto {
    private Long usedBackupStorage;
    private Long allocatedBackupStorage;
    private LicenseInfoDto licenseInfoDto;
    private Integer availableSockets;
    private Integer availableVMs;
    private Integer availableSocketsForRtr;
    private Integer availableVMsForRtr;
    private Integer availableSocketsForMonitoring;
    private Integer availableVMsForMonitoring;
    private Integer availableEc2Instances;
    private Integer availablePhysicalServers;
    private Integer availablePhysicalWorkstations;
    private Integer availableOffice365Users;
    private Integer availableOracleDatabases;
    private Long availableTotalNasSize;
}
