/*
 * Builds the one-element list of SQL queries that global search runs to find unprotected Oracle
 * RMAN databases. It calls the same default method of GlobalSearchCategoryQuery as the
 * protected-item query, with the same table, type and hypervisor names.
 */
package com.company.product.hypervisors.oraclerman.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchOracleRmanUnprotectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        List<String> queries = CollectionUtils.arl(
                buildSqlQueryFindUnProtectedDatabases(searchText)
        );
        return queries;
    }

    private String buildSqlQueryFindUnProtectedDatabases(String searchText) {
        // The final false flag is the only difference from the protected query; keep the other
        // arguments in step with GlobalSearchOracleRmanProtectedItemQuery.
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("oraclerman_Databases",
                OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE.toString(),
                ApiConstants.HvType.ORACLERMAN.toString(),
                searchText,
                null,
                false);
    }
}
