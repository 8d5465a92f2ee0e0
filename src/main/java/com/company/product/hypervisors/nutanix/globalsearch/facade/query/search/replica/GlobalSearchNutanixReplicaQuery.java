/*
 * Builds the single replica-search query for Nutanix. It joins VM rows to their savepoints and
 * adds the Nutanix VM type and the hypervisor type as constant columns. The SQL is returned as a
 * one-element list.
 */
package com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GlobalSearchNutanixReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(
            buildSqlQueryFindVmReplica(searchText)
        );
    }

    private String buildSqlQueryFindVmReplica(String searchText) {
        // The inner join keeps only VMs that have at least one savepoint; savepoints without a
        // matching VM are dropped.
        String sql = " select nutanix.id as id, nutanix.name as name, '"
            + NutanixConstants.TYPE.NUTANIX_VM.toString() + "' as type, '"
            + ApiConstants.HvType.NUTANIX.toString() + "' as hvtype from "
            + "nutanix_VirtualMachines" + " as nutanix inner join Savepoints sp on nutanix.id = sp.nutanixVmSavepointId ";
        // The filter is added only for non-empty text. lower() is applied only to the column and
        // no % wildcards are added, so the value bound to :searchText alone decides case and
        // partial matching.
        if (!StringUtils.isEmpty(searchText)) {
            sql += " where lower(nutanix.name) like :searchText";
        }
        // The join yields one row per savepoint, and grouping collapses them to one row per VM;
        // for example, a VM with three savepoints produces a single row.
        sql += " group by nutanix.id, nutanix.name ";
        return sql;
    }

}
