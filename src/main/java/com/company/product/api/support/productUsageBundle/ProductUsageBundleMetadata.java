/*
 * Root of the usage bundle, gathering general, inventory, job, license, NAS, repository, tenant
 * and user data through chained Lombok setters. noOfRepositories is set on its own and is not
 * taken from repositoryInfo.size().
 */
package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Content of a product usage bundle.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProductUsageBundleMetadata {
    public static final String TARGET_FILE = "metadata.txt";

    private String anonymizedUuid;
    private DiscoveredInventoryData discoveredInventoryData;
    private GeneralInfo generalInfo;
    private InventoryData inventoryData;
    private JobInfo jobInfo;
    private NasInfo nasInfo;
    private long noOfRepositories;
    private ProductDeploymentInfo productDeploymentInfo;
    private List<RepositoryInfo> repositoryInfo;
    private TenantInventoryData tenantInventoryData;
    private ProductUsageBundleConstants.TRANSFER_TYPE transferType;
    private boolean uninstall;
    private UserInfo userInfo;
    private long version;
}
