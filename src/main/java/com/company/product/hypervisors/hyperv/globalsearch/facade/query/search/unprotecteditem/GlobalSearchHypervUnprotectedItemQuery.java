/*
 * Supplies the global-search category for Hyper-V items that no job protects. It builds three SQL
 * strings, for VMs, clusters and hosts, always in that order. The class has no superclass, so the
 * two builder helpers it calls come from GlobalSearchCategoryQuery. Each call passes a table name,
 * the item type and hypervisor type as strings, and the search text.
 */
package com.company.product.hypervisors.hyperv.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchHypervUnprotectedItemQuery implements GlobalSearchCategoryQuery {
    @Override
    public List<String> buildSqlQueries(String searchText) {
        // The list order is fixed as VM, cluster, host.
        return CollectionUtils.arl(buildSqlQueryFindUnProtectedVms(searchText),
                buildSqlQueryFindUnProtectedCluster(searchText), buildSqlQueryFindUnProtectedHost(searchText));
    }

    /**
     * VMs go through the VM-specific helper, while clusters and hosts share the generic item
     * helper; all three pass the same trailing null and false.
     */
    private String buildSqlQueryFindUnProtectedVms(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs(
                "hyperv_VirtualMachines",
                ApiConstants.HYPERV_TYPE.HYPERV_VM.toString(), ApiConstants.HvType.HYPERV.toString(),
                searchText, null, false);
    }

    private String buildSqlQueryFindUnProtectedCluster(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs(
                "hyperv_Clusters",
                ApiConstants.HYPERV_TYPE.HYPERV_CLUSTER.toString(), ApiConstants.HvType.HYPERV.toString(),
                searchText, null, false);
    }

    private String buildSqlQueryFindUnProtectedHost(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs(
                "hyperv_Hosts",
                ApiConstants.HYPERV_TYPE.HYPERV_HOST.toString(), ApiConstants.HvType.HYPERV.toString(),
                searchText, null, false);
    }
}
