/*
 * Builds the one-element list of SQL queries that global search runs to find protected Oracle RMAN
 * databases. It relies on buildSqlQueryFindVmsByBackupOrReplicationJobs, a default method of
 * GlobalSearchCategoryQuery, with the oraclerman_Databases table, the database type name and the
 * hypervisor name.
 */
package com.company.product.hypervisors.oraclerman.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchOracleRmanProtectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        List<String> queries = CollectionUtils.arl(
                buildSqlQueryFindProtectedDatabases(searchText)
        );
        return queries;
    }

    private String buildSqlQueryFindProtectedDatabases(String searchText) {
      // The arguments match those in GlobalSearchOracleRmanUnprotectedItemQuery except the final
      // flag, which is true here to select protected items.
      return buildSqlQueryFindVmsByBackupOrReplicationJobs(
                "oraclerman_Databases",
                OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE.toString(),
                ApiConstants.HvType.ORACLERMAN.toString(),
                searchText,
                null,
                true);
    }
}
