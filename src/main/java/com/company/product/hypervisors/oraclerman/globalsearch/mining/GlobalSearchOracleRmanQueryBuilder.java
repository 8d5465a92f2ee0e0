/*
 * Builds the mining SQL that global search uses for Oracle RMAN databases. The protected and
 * unprotected entry points differ only in the flag they pass to buildQueryFor. That method chooses
 * a category string and fills one template for the oraclerman_Databases table with the search
 * text.
 */
package com.company.product.hypervisors.oraclerman.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchOracleRmanQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        return null;
    }

    private String buildQueryFor(boolean isProtected, String searchText) {
        // protectedCategory and unProtectedCategory are not declared in this class, so they come
        // from GlobalSearchHypervisorQueryBuilder.
        String categoryString = isProtected ? protectedCategory : unProtectedCategory;

        List<String> queries = CollectionUtils.arl(
                // Databases.
                buildQueryFromTemplate(true,
                        categoryString,
                        "oraclerman_Databases",
                        OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE.toString(),
                        ApiConstants.HvType.ORACLERMAN.ordinal(),
                        isProtected,
                        searchText)
        );
        // With a single query the join adds no UNION ALL and returns that query unchanged; further
        // templates added to the list would be unioned.
        return String.join(" UNION ALL ", queries);
    }
}
