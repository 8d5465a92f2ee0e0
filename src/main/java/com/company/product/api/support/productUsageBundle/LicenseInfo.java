/*
 * Tenant license figures for the usage bundle, kept in pairs of licensed and assigned amounts,
 * such as noOfSocket with noOfAssignedSocket, or fileShareSize with assignedFileShareSize. Nothing
 * here checks that an assigned amount stays within the licensed one. The numbers are longs that
 * default to 0, the expiration DateTime is null until set, and the type is a plain string.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * The license of the tenant and the units assigned to it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LicenseInfo {
    private long assignedFileShareSize;
    private long fileShareSize;
    private DateTime licenseExpirationDate;
    /**
     * Lombok names the accessors of this boolean isMaintenanceActive and setMaintenanceActive.
     */
    private boolean maintenanceActive;
    private long noOfAssignedOffice365User;
    private long noOfAssignedOracleDatabase;
    private long noOfAssignedPhysicalServer;
    private long noOfAssignedPhysicalWorkstation;
    private long noOfAssignedSocket;
    private long noOfAssignedSocketForRtr;
    private long noOfAssignedWorkload;
    private long noOfAssignedWorkloadForRtr;
    private long noOfAssignedec2Instance;
    private long noOfEc2Instance;
    private long noOfOffice365User;
    private long noOfOracleDatabase;
    private long noOfPhysicalServer;
    private long noOfPhysicalWorkstation;
    private long noOfSocket;
    private long noOfSocketForRtr;
    private long noOfWorkload;
    private long noOfWorkloadForRtr;
    private String type;
}
