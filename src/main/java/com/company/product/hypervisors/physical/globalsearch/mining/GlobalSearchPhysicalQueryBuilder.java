/*
 * Builds the global search mining SQL for physical machines, where the protected and unprotected
 * searches differ only in the category and the protection flag given to the shared template.
 */
package com.company.product.hypervisors.physical.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchPhysicalQueryBuilder implements GlobalSearchHypervisorQueryBuilder {
    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    private String buildQueryFor(boolean isProtected, String searchText) {

        // to_char with the FM format renders the numeric type column as text without padding for
        // use as the sub-type column.
        String subColumnName = "to_char(t.type,'FM999999999999999999')";
        String category = isProtected ? protectedCategory : unProtectedCategory;
        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(
                        true,
                        category,
                        "physical_Machines",
                        ApiConstants.PHYSICAL_TYPE.PM.toString(),
                        ApiConstants.HvType.PHYSICAL.ordinal(),
                        subColumnName,
                        isProtected,
                        null,
                        searchText
                )
        );
        // With one query in the list, the join returns that query unchanged.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(String searchText){
        return null;
    }

}
