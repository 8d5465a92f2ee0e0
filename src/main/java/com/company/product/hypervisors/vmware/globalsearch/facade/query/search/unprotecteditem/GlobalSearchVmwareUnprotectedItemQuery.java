/*
 * Builds the SQL strings that search VMware inventory items outside the protected set, one query
 * per object kind: virtual machines, datacenters, clusters, folders, hosts, resource pools and
 * vCenter servers. Each private builder passes its table name and type constant, with the search
 * text and a false flag, to a shared helper from the GlobalSearchCategoryQuery contract. The
 * tables and types match the protected-item query exactly, so the flag alone decides which set is
 * searched.
 */
package com.company.product.hypervisors.vmware.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchVmwareUnprotectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {

        // The same search text goes to all seven builders unchanged. The datacenter builder is
        // listed before the cluster builder here, which is the reverse of the protected-item
        // query.
        return CollectionUtils.arl(buildSqlQueryFindUnProtectedVMs(searchText),
                buildSqlQueryFindUnProtectedDataCenter(searchText),
                buildSqlQueryFindUnProtectedCluster(searchText),
                buildSqlQueryFindUnProtectedFolder(searchText),
                buildSqlQueryFindUnProtectedHost(searchText),
                buildSqlQueryFindUnProtectedResourcePool(searchText),
                buildSqlQueryFindUnProtectedVirtualCenter(searchText));
    }

    /**
     * Virtual machines use the VM-specific helper, while every other kind uses the item helper.
     * The false last argument must stay in step with the true used by the protected counterpart,
     * or both searches would return the same set.
     */
    private String buildSqlQueryFindUnProtectedVMs(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("vmware_VirtualMachines",
                ApiConstants.VMWARE_TYPE.VM.toString(), ApiConstants.HvType.VMWARE.toString(), searchText, null, false);
    }

    /**
     * The remaining builders differ only in table name and type constant. A new object kind needs
     * a builder here, a matching argument in buildSqlQueries, and its twin in the protected-item
     * query.
     */
    private String buildSqlQueryFindUnProtectedDataCenter(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_Datacenters",
                ApiConstants.VMWARE_TYPE.VMWARE_DATACENTER.toString(),
                ApiConstants.HvType.VMWARE.toString(), searchText, null, false);
    }

    private String buildSqlQueryFindUnProtectedCluster(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_Clusters",
                ApiConstants.VMWARE_TYPE.VMWARE_CLUSTER.toString(),
                ApiConstants.HvType.VMWARE.toString(), searchText, null, false);
    }

    private String buildSqlQueryFindUnProtectedFolder(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_Folders",
                ApiConstants.VMWARE_TYPE.VMWARE_FOLDER.toString(),
                ApiConstants.HvType.VMWARE.toString(), searchText, null, false);
    }

    private String buildSqlQueryFindUnProtectedResourcePool(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_ResourcePools",
                ApiConstants.VMWARE_TYPE.VMWARE_RESOURCE_POOL.toString(),
                ApiConstants.HvType.VMWARE.toString(), searchText, null, false);
    }

    private String buildSqlQueryFindUnProtectedVirtualCenter(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_VcHosts",
                ApiConstants.VMWARE_TYPE.VMWARE_VC.toString(),
                ApiConstants.HvType.VMWARE.toString(), searchText, null, false);
    }

    private String buildSqlQueryFindUnProtectedHost(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_Hosts",
                ApiConstants.VMWARE_TYPE.VMWARE_ESX.toString(),
                ApiConstants.HvType.VMWARE.toString(), searchText, null, false);
    }
}
