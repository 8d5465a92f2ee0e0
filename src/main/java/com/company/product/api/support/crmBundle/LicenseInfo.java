/*
 * License figures for the registration bundle, a separate class from the eventBundle and
 * productUsageBundle classes that share its simple name, so the import decides which one is meant.
 * The type, purpose and vendor come from LicensingConstants, and every count stays null unless
 * set.
 */
package com.company.product.api.support.crmBundle;

import com.company.product.api.licensing.LicensingConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The installed license and its limits.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LicenseInfo {
    private LicensingConstants.TYPE type;
    private LicensingConstants.PURPOSE purpose;
    private LicensingConstants.VENDOR vendor;
    private String uuid;
    private String ownerName;
    private Integer vmCount;
    private Integer socketCount;
    private Integer vmCountForRtr;
    private Integer socketCountForRtr;
    private Integer vmCountForMonitoring;
    private Integer socketCountForMonitoring;
    private Integer ec2InstanceCount;
    private Integer physicalServerCount;
    private Integer office365UserCount;
    private Integer oracleDatabaseCount;
    /**
     * The only Long here, so it can hold values above Integer.MAX_VALUE (2147483647), which the
     * Integer counts cannot.
     */
    private Long totalNasSize;
}
