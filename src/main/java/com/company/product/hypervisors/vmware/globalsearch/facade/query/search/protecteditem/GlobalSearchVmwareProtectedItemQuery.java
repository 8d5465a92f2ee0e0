/*
 * Builds the SQL strings that search VMware inventory items in the protected set, one query per
 * object kind: virtual machines, clusters, datacenters, folders, hosts, resource pools and vCenter
 * servers. The public method calls seven private builders. Each builder names its table and type
 * constant and passes them, with the search text and a true flag, to a shared helper from the
 * GlobalSearchCategoryQuery contract. No state is kept between calls, so one instance can serve
 * any search text.
 */
package com.company.product.hypervisors.vmware.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchVmwareProtectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {

        // Every builder gets the same unchanged search text, so any handling of null or empty text
        // is left to the shared helpers.
        return CollectionUtils.arl(buildSqlQueryFindProtectedVms(searchText),
                buildSqlQueryFindProtectedCluster(searchText),
                buildSqlQueryFindProtectedDataCenter(searchText),
                buildSqlQueryFindProtectedFolder(searchText),
                buildSqlQueryFindProtectedHost(searchText),
                buildSqlQueryFindProtectedResourcePool(searchText),
                buildSqlQueryFindProtectedVirtualCenter(searchText));
    }

    /**
     * Virtual machines use the VM-specific helper, while the other six kinds share the item
     * helper. The true last argument is the only difference from the unprotected-item query, which
     * passes false with the same tables and types.
     */
    private String buildSqlQueryFindProtectedVms(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("vmware_VirtualMachines",
                ApiConstants.VMWARE_TYPE.VM.toString(), ApiConstants.HvType.VMWARE.toString(), searchText, null, true);
    }

    /**
     * The datacenter, cluster, folder, resource pool, vCenter and host builders differ only in
     * table name and type constant. Adding a kind means adding a builder here and a matching
     * argument in buildSqlQueries.
     */
    private String buildSqlQueryFindProtectedDataCenter(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_Datacenters",
                ApiConstants.VMWARE_TYPE.VMWARE_DATACENTER.toString(),
                ApiConstants.HvType.VMWARE.toString(), searchText, null, true);
    }

    private String buildSqlQueryFindProtectedCluster(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_Clusters",
                ApiConstants.VMWARE_TYPE.VMWARE_CLUSTER.toString(),
                ApiConstants.HvType.VMWARE.toString(), searchText, null, true);
    }

    private String buildSqlQueryFindProtectedFolder(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_Folders",
                ApiConstants.VMWARE_TYPE.VMWARE_FOLDER.toString(),
                ApiConstants.HvType.VMWARE.toString(), searchText, null, true);
    }

    private String buildSqlQueryFindProtectedResourcePool(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_ResourcePools",
                ApiConstants.VMWARE_TYPE.VMWARE_RESOURCE_POOL.toString(),
                ApiConstants.HvType.VMWARE.toString(), searchText, null, true);
    }

    private String buildSqlQueryFindProtectedVirtualCenter(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_VcHosts",
                ApiConstants.VMWARE_TYPE.VMWARE_VC.toString(),
                ApiConstants.HvType.VMWARE.toString(), searchText, null, true);
    }

    private String buildSqlQueryFindProtectedHost(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("vmware_Hosts",
                ApiConstants.VMWARE_TYPE.VMWARE_ESX.toString(),
                ApiConstants.HvType.VMWARE.toString(), searchText, null, true);
    }
}
