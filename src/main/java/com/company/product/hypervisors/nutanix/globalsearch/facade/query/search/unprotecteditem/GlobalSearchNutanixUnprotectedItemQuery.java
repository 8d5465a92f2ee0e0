/*
 * Gives the global search the SQL for unprotected Nutanix items: one query over virtual machines,
 * then one over clusters. Both are built from the search text by default methods inherited from
 * GlobalSearchCategoryQuery.
 */
package com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * Unprotected-item search covers VMs and clusters that no backup or replication job uses.
 */
public class GlobalSearchNutanixUnprotectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // Queries are returned in this order: VMs first, then clusters.
        return CollectionUtils.arl(
            buildSqlQueryFindUnprotectedVms(searchText),
            buildSqlQueryFindUnprotectedCluster(searchText)
        );
    }

    private String buildSqlQueryFindUnprotectedVms(String searchText) {
        // Both builders take the same argument layout, so the two queries differ only in table,
        // item type and the helper chosen.
        return buildSqlQueryFindVmsByBackupOrReplicationJobs(
            "nutanix_VirtualMachines",
            NutanixConstants.TYPE.NUTANIX_VM.toString(),
            ApiConstants.HvType.NUTANIX.toString(), searchText,
            null,
            false);
    }

    /**
     * Clusters go through the item-level helper, not the VM one.
     */
    private String buildSqlQueryFindUnprotectedCluster(String searchText) {
        // Uses the cluster table and cluster type with the same hypervisor type and trailing null
        // and false as the VM query.
        return buildSqlQueryFindItemsByBackupOrReplicationJobs(
            "nutanix_Clusters",
            NutanixConstants.TYPE.NUTANIX_CLUSTER.toString(),
            ApiConstants.HvType.NUTANIX.toString(), searchText,
            null,
            false);
    }
}
