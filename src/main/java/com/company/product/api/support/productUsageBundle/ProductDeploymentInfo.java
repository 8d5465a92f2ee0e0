/*
 * Installation identity for the usage bundle, a separate class from the registration bundle's
 * ProductDeploymentInfo; it nests this package's LicenseInfo, not the crmBundle one.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * This installation: version, deployment id and license.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProductDeploymentInfo {
    private String build;
    private String deploymentUuid;
    private String description;
    private LicenseInfo licenseInfo;
    private String version;
}
