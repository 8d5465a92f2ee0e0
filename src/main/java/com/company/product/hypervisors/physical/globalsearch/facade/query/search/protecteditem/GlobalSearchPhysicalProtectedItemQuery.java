/*
 * Produces the SQL for the global search category of protected physical machines as a one-element
 * list, built through the shared query template of GlobalSearchCategoryQuery.
 */
package com.company.product.hypervisors.physical.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchPhysicalProtectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(
                buildSqlQueryFindProtectedPms(searchText)
        );
    }

    private String buildSqlQueryFindProtectedPms(String searchText) {
        // The final true selects machines used by backup or replication jobs; type names the
        // sub-type column, and the unprotected query passes false with otherwise identical
        // arguments.
        return buildSqlQueryFindVmsByBackupOrReplicationJobs(
                "physical_Machines",
                ApiConstants.PHYSICAL_TYPE.PM.toString(),
                ApiConstants.HvType.PHYSICAL.toString(),
                searchText,
                "type",
                true
        );
    }
}
