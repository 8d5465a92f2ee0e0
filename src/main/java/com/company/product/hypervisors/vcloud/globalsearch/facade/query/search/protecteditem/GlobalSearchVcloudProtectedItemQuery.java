/*
 * Supplies the SQL texts for the protected-item search category over vCloud data. It builds one
 * query each for vApps, standalone VMs and VMs inside vApps. Each private builder passes a table
 * name and type strings to query helpers inherited from GlobalSearchVcloudQuery, with the
 * protection flag set to true.
 */
package com.company.product.hypervisors.vcloud.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.vcloud.globalsearch.facade.GlobalSearchVcloudQuery;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchVcloudProtectedItemQuery implements GlobalSearchCategoryQuery, GlobalSearchVcloudQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // The list order is vApps, then VMs, then vApp VMs, and all three get the same search
        // text.
        return CollectionUtils.arl(buildSqlQueryFindProtectedVapps(searchText),
                buildSqlQueryFindProtectedVMs(searchText),
                buildSqlQueryFindProtectedVappVms(searchText));
    }

    private String buildSqlQueryFindProtectedVapps(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("vcloud_Vapps", ApiConstants.VCLOUD_TYPE.VCLOUD_VAPP.toString(), ApiConstants.HvType.VCLOUD.toString(),
                searchText, null, true);
    }

    private String buildSqlQueryFindProtectedVMs(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("vcloud_VirtualMachines", ApiConstants.VCLOUD_TYPE.VCLOUD_VM.toString(), ApiConstants.HvType.VCLOUD.toString(),
                searchText, null, true);
    }

    private String buildSqlQueryFindProtectedVappVms(String searchText) {
        // Passes true as the protection flag, like the other two builders in this class.
        return buildSqlQueryFindProtectedVappVMs(searchText, true);
    }
}
