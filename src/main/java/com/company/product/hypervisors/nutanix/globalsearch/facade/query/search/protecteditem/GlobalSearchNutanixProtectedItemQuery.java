/*
 * Produces the protected-item SQL for Nutanix global search: one query for VMs and one for
 * clusters. Each query is built from a table name, the Nutanix type label and the hypervisor type.
 * Both delegate to builders inherited from GlobalSearchCategoryQuery that select items referenced
 * by backup or replication jobs.
 */
package com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchNutanixProtectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // The list always holds the VM query first and the cluster query second.
        return CollectionUtils.arl(
            buildSqlQueryFindProtectedVms(searchText),
            buildSqlQueryFindProtectedCluster(searchText)
        );
    }

    private String buildSqlQueryFindProtectedVms(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs(
            "nutanix_VirtualMachines",
            NutanixConstants.TYPE.NUTANIX_VM.toString(),
            ApiConstants.HvType.NUTANIX.toString(), searchText,
            null,
            true);
    }

    /**
     * Clusters go through the generic item builder rather than the VM-specific one, with the same
     * trailing null and true arguments as the VM query.
     */
    private String buildSqlQueryFindProtectedCluster(String searchText) {
        return buildSqlQueryFindItemsByBackupOrReplicationJobs(
            "nutanix_Clusters",
            NutanixConstants.TYPE.NUTANIX_CLUSTER.toString(),
            ApiConstants.HvType.NUTANIX.toString(), searchText,
            null,
            true);
    }
}
