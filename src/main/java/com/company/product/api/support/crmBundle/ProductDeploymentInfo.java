/*
 * Installation details in the registration bundle: version and build strings, the deployment UUID,
 * the license, job allocations keyed by HV_TYPE, and the discovered inventory. Every reference
 * stays null until set.
 */
package com.company.product.api.support.crmBundle;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * This installation: version, deployment id, license and inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProductDeploymentInfo {
    private String version;
    private String build;
    private String deploymentUuid;
    private Boolean multitenancyEnabled;
    private LicenseInfo licenseInfo;
    private Map<CrmBundleConstants.HV_TYPE, JobAllocationInfo> jobAllocationInfoMap;
    private InventoryInfo inventoryInfo;
}
