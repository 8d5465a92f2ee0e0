/*
 * Builds UNION ALL SQL strings for global search over vCloud vApps and VMs, split by whether a job
 * covers them. The parts come from the inherited buildQueryFromTemplate and from the SAMPLE_VCLOUD
 * MessageFormat pattern. When the search text is non-empty, the SQL carries a :searchText named
 * parameter that the caller must bind.
 */
package com.company.product.hypervisors.vcloud.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchVcloudQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    /**
     * Doubled quotes give literal quotes in the SQL, {4} puts not before the job check, and {5}
     * appends the name filter. The job check strips the VM type prefix and dash from jo.SourceVid,
     * casts the rest to int and compares it with vms.id. The outer exists keeps only VMs whose
     * VAPPID matches a vApp row.
     */
    static final String SAMPLE_VCLOUD
            = "( SELECT vms.id AS id, vms.name AS name, ''{0}'' AS category, {1} AS hvType, '''' AS uuid, ''{2}'' AS type, {3} AS subtype FROM vcloud_VirtualMachines AS vms "
            + " WHERE exists (select 1 from vcloud_Vapps t "
            + " where {4} exists ( select 1 from JobObjects jo left join Jobs j on jo.JobId = j.Id where jo.SourceVid like ''" +
                    ApiConstants.VCLOUD_TYPE.VCLOUD_VM + "%'' and (j.Type = 1 OR j.Type = 0)"
            + " and cast(replace(jo.SourceVid, ''" + ApiConstants.VCLOUD_TYPE.VCLOUD_VM + "-'', '''') as int) = vms.id)"
            + " and vms.VAPPID = t.ID ) {5} )";

    @Override
    public String buildQueryForProtected(final String searchText) {
        final List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, protectedCategory, "vcloud_Vapps",
                        ApiConstants.VCLOUD_TYPE.VCLOUD_VAPP.toString(), ApiConstants.HvType.VCLOUD.ordinal(), true, searchText),
                buildQueryFromTemplate(true, protectedCategory, "vcloud_VirtualMachines",
                        ApiConstants.VCLOUD_TYPE.VCLOUD_VM.toString(), ApiConstants.HvType.VCLOUD.ordinal(), true, searchText),
                buildSqlQueryFindProtectedVappVMs(searchText, true)
        );

        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildQueryForUnProtected(final String searchText) {
        final List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, unProtectedCategory, "vcloud_Vapps",
                        ApiConstants.VCLOUD_TYPE.VCLOUD_VAPP.toString(), ApiConstants.HvType.VCLOUD.ordinal(), false, searchText),
                buildSqlQueryFindProtectedVappVMs(searchText, false)
        );

        // Unlike the protected query, this one has no template part for standalone VMs.
        return String.join(" UNION ALL ", queries);
    }

    private String buildSqlQueryFindProtectedVappVMs(final String searchText, boolean isProtected) {
        // StringUtils.isEmpty treats null and empty text the same way, so both drop the name
        // filter and the :searchText parameter.
        return MessageFormat.format(SAMPLE_VCLOUD, isProtected ? protectedCategory : unProtectedCategory,
                ApiConstants.HvType.VCLOUD.ordinal(), ApiConstants.VCLOUD_TYPE.VCLOUD_VM.toString(), "''", isProtected ? "": "not", StringUtils.isEmpty(searchText) ? "" : " and lower(vms.name) like :searchText ");
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        // No replica query is built for vCloud, and callers get null.
        return null;
    }

}
