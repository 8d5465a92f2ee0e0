/*
 * Builds one SQL query that lists VMware virtual machines with at least one savepoint, optionally
 * filtered by name, and labels each row with fixed type and hypervisor strings.
 */
package com.company.product.hypervisors.vmware.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GlobalSearchVmwareReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(buildSqlQueryFindVmReplica(searchText));
    }

    private String buildSqlQueryFindVmReplica(String searchText) {
        // The inner join keeps only savepoint rows. A savepoint with no matching VM gives no row.
        String sql = " select vmware.id as id, vmware.name as name, '" + ApiConstants.VMWARE_TYPE.VM.toString() + "' as type, '" + ApiConstants.HvType.VMWARE.toString() + "' as hvtype from " +
                "vmware_VirtualMachines" + " as vmware inner join Savepoints sp on vmware.id = sp.vmwareVmSavepointId ";

        // StringUtils.isEmpty is true for both null and "", so either gives no where clause;
        // otherwise the caller must bind :searchText.
        if (!StringUtils.isEmpty(searchText))
            sql += " where lower(vmware.name) like :searchText";

        // A VM with three savepoints joins to three rows, and grouping by id and name folds them
        // into one.
        sql += " group by vmware.id, vmware.name ";

        return sql;
    }
}
