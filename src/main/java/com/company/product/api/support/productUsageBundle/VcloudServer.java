/*
 * API version, product version, vApp count and VM count of one inventoried server; Lombok names
 * the version accessors getVCloudServerVersion and setVCloudServerVersion.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A vCloud Director in the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VcloudServer {
    private String apiVersion;
    private long noOfVAppsVCloudServer;
    private long noOfVMsVCloudServer;
    private String vCloudServerVersion;
}
