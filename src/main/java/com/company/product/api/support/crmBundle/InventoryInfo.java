/*
 * Groups discovered hosts under their HV_TYPE key, with one list per hypervisor type, next to the
 * backup repository list; both collections stay null until set.
 */
package com.company.product.api.support.crmBundle;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Discovered hosts by hypervisor type, and the backup repositories.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InventoryInfo {
    private Map<CrmBundleConstants.HV_TYPE, List<DiscoveredHostInfo>> hostInfoMap;
    private List<DiscoveredBackupRepositoryInfo> backupRepositoryInfoList;
}
