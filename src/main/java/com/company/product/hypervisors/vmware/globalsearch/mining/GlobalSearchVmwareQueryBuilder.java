/*
 * Produces single SQL strings for the global search mining step, covering VMware protected items,
 * unprotected items and replicas. The protected and unprotected methods both route to one private
 * method that builds seven per-table subqueries from a shared template and joins them with UNION
 * ALL. The replica query is assembled from three constant fragments, with an optional name filter.
 * Numeric hypervisor values come from enum ordinals, so reordering HvType changes the values
 * written into every query.
 */
package com.company.product.hypervisors.vmware.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchVmwareQueryBuilder implements GlobalSearchHypervisorQueryBuilder  {

    /**
     * The opening parenthesis here is closed only by GROUP_BY, so these fragments must always be
     * concatenated together. The uuid and subtype columns are empty literals for replica rows, and
     * the plain join keeps only VMs that match a savepoint.
     */
    private static final String REPLICA_TEMPLATE =
                    "( SELECT vm.id AS id, vm.name AS name, '" + GlobalSearchConstants.CATEGORY.REPLICA + "' AS category, " + ApiConstants.HvType.VMWARE.ordinal() + " AS hvType, " +
                    "'' AS uuid, '" + ApiConstants.VMWARE_TYPE.VM + "' AS type, " +
                    "'' AS subtype FROM " + "vmware_VirtualMachines" + " AS vm " +
                    "join Savepoints sp  on vm.id = sp.vmwareVmSavepointId ";

    private static final String REPLICA_WHERE = " where lower(vm.name) like :searchText";
    private static final String GROUP_BY = " group by vm.id, vm.name )";

    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    /**
     * The flag picks the category label and is also passed to every template call. With true,
     * category is protectedCategory, and each of the seven subqueries is built for that set from
     * the given search text.
     */
    private String buildQueryFor(boolean isProtected, String searchText){
        String category = isProtected ? protectedCategory : unProtectedCategory;

        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, category, "vmware_VirtualMachines",
                        ApiConstants.VMWARE_TYPE.VM.toString(), ApiConstants.HvType.VMWARE.ordinal(),
                        isProtected, searchText),

                buildQueryFromTemplate(true, category, "vmware_Clusters",
                        ApiConstants.VMWARE_TYPE.VMWARE_CLUSTER.toString(), ApiConstants.HvType.VMWARE.ordinal(),
                        isProtected, searchText),

                buildQueryFromTemplate(true, category, "vmware_Datacenters",
                        ApiConstants.VMWARE_TYPE.VMWARE_DATACENTER.toString(), ApiConstants.HvType.VMWARE.ordinal(),
                        isProtected, searchText),

                buildQueryFromTemplate(true, category, "vmware_Folders",
                        ApiConstants.VMWARE_TYPE.VMWARE_FOLDER.toString(), ApiConstants.HvType.VMWARE.ordinal(),
                        isProtected, searchText),

                buildQueryFromTemplate(true, category, "vmware_Hosts",
                        ApiConstants.VMWARE_TYPE.VMWARE_ESX.toString(), ApiConstants.HvType.VMWARE.ordinal(),
                        isProtected, searchText),

                buildQueryFromTemplate(true, category, "vmware_ResourcePools",
                        ApiConstants.VMWARE_TYPE.VMWARE_RESOURCE_POOL.toString(), ApiConstants.HvType.VMWARE.ordinal(),
                        isProtected, searchText),

                buildQueryFromTemplate(true, category, "vmware_VcHosts",
                        ApiConstants.VMWARE_TYPE.VMWARE_VC.toString(), ApiConstants.HvType.VMWARE.ordinal(),
                        isProtected, searchText)
        );

        // Seven subqueries give six separators. UNION ALL keeps duplicate rows, so an object that
        // matches in two subqueries is not merged.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        // A null or empty search text drops the where clause, leaving " group by" straight after
        // the join, so every VM with a savepoint is returned. Otherwise the caller must bind
        // :searchText.
        return REPLICA_TEMPLATE +
                (!StringUtils.isEmpty(searchText) ? REPLICA_WHERE : "") +
                 GROUP_BY;
    }
}
