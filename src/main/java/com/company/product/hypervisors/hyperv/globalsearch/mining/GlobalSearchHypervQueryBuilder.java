/*
 * Builds the Hyper-V parts of the global-search mining query as SQL text. Protected and
 * unprotected searches share buildQueryFor, which differs only in the category label and the
 * protection flag. It joins the VM, cluster and host subqueries with UNION ALL. The replica query
 * is a fixed template of parenthesized SQL, with an optional name filter that binds :searchText.
 */
package com.company.product.hypervisors.hyperv.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchHypervQueryBuilder implements GlobalSearchHypervisorQueryBuilder {
    /**
     * The template opens a parenthesis that only GROUP_BY closes, so the two must be used
     * together. hvType is the enum's ordinal, unlike the string form used elsewhere, so reordering
     * the HvType constants changes the stored number.
     */
    private static final String REPLICA_TEMPLATE = "( SELECT hyperv.id AS id, hyperv.name AS name, '"
            + GlobalSearchConstants.CATEGORY.REPLICA + "' AS category, " + ApiConstants.HvType.HYPERV.ordinal() + " AS hvType, '' AS uuid, '"
            + ApiConstants.HYPERV_TYPE.HYPERV_VM + "' AS type, '' AS subtype FROM " + "hyperv_VirtualMachines"
            + " AS hyperv join Savepoints sp  on hyperv.id = sp.hypervVmSavepointId ";

    private static final String REPLICA_WHERE = " where lower(hyperv.name) like :searchText";

    private static final String GROUP_BY = " group by hyperv.id, hyperv.name )";

    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    private String buildQueryFor(boolean isProtected, String searchText) {
        // protectedCategory and unProtectedCategory are not declared in this class, so they come
        // from the implemented interface.
        String category = isProtected ? protectedCategory : unProtectedCategory;

        // Only the VM subquery gets true as the first template argument; clusters and hosts get
        // false.
        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, category, "hyperv_VirtualMachines", ApiConstants.HYPERV_TYPE.HYPERV_VM
                        .toString(), ApiConstants.HvType.HYPERV.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(false, category, "hyperv_Clusters",
                        ApiConstants.HYPERV_TYPE.HYPERV_CLUSTER.toString(), ApiConstants.HvType.HYPERV.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(false, category, "hyperv_Hosts", ApiConstants.HYPERV_TYPE.HYPERV_HOST
                        .toString(), ApiConstants.HvType.HYPERV.ordinal(), isProtected, searchText));
        // UNION ALL keeps duplicate rows and needs every part to return the same columns in the
        // same order.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        // For example, empty text yields the template plus GROUP_BY, so every VM with a savepoint
        // is returned; "web" adds the where clause, and the caller must then bind :searchText.
        return REPLICA_TEMPLATE + (StringUtils.isEmpty(searchText) ? "" : REPLICA_WHERE) + GROUP_BY;
    }
}
