/*
 * Produces the SQL for the global search category of unprotected physical machines as a
 * one-element list, from the same template the protected query uses.
 */
package com.company.product.hypervisors.physical.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchPhysicalUnprotectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(
                buildSqlQueryFindUnProtectedPMs(searchText)
        );
    }

    private String buildSqlQueryFindUnProtectedPMs(String searchText) {
        // Arguments mirror the protected query except the last, false, which asks the template for
        // machines not found through backup or replication jobs; type names the sub-type column.
        return buildSqlQueryFindVmsByBackupOrReplicationJobs(
                "physical_Machines",
                ApiConstants.PHYSICAL_TYPE.PM.toString(),
                ApiConstants.HvType.PHYSICAL.toString(),
                searchText,
                "type",
                false
        );
    }

}
