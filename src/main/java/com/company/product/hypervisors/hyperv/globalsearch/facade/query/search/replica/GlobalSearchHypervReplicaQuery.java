/*
 * Builds the global-search SQL that finds Hyper-V VMs with at least one savepoint, so it finds
 * replicas. The SQL goes back as a one-element list, and each VM appears once however many
 * savepoints it has.
 */
package com.company.product.hypervisors.hyperv.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GlobalSearchHypervReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(buildSqlQueryFindVmReplica(searchText));
    }

    private String buildSqlQueryFindVmReplica(String searchText) {
        String query = " select hyperv.id as id, hyperv.name as name, '" + ApiConstants.HYPERV_TYPE.HYPERV_VM.toString() + "' as type, '" +
                ApiConstants.HvType.HYPERV.toString() + "' as hvtype " + " from " + "hyperv_VirtualMachines" +
                " as hyperv inner join Savepoints sp on hyperv.id = sp.hypervVmSavepointId ";

        // With null or empty text the where clause is left out, so every VM with a savepoint
        // matches and no :searchText value needs binding.
        if (!StringUtils.isEmpty(searchText)) {
            query += " where lower(hyperv.name) like :searchText";
        }

        // Grouping turns the join's one row per savepoint into one row per VM.
        query += " group by hyperv.id, hyperv.name ";

        return query;
    }
}
