/*
 * Supplies the SQL texts for the unprotected-item search category over vCloud data: one for vApps
 * and one for VMs. Both go through helpers inherited from GlobalSearchVcloudQuery with the
 * protection flag set to false.
 */
package com.company.product.hypervisors.vcloud.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.vcloud.globalsearch.facade.GlobalSearchVcloudQuery;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchVcloudUnprotectedItemQuery implements GlobalSearchCategoryQuery, GlobalSearchVcloudQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(buildSqlQueryFindUnProtectedVapps(searchText),
                buildSqlQueryFindUnProtectedVMs(searchText));
    }

    private String buildSqlQueryFindUnProtectedVapps(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("vcloud_Vapps", ApiConstants.VCLOUD_TYPE.VCLOUD_VAPP.toString(), ApiConstants.HvType.VCLOUD.toString(),
                searchText, null, false);
    }

    private String buildSqlQueryFindUnProtectedVMs(String searchText) {
        // Unlike the protected category, VMs here come only from the vApp-VM helper, and no
        // jobs-based query over vcloud_VirtualMachines is added.
        return buildSqlQueryFindProtectedVappVMs(searchText, false);
    }
}
