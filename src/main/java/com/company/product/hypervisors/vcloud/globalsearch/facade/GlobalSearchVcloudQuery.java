/*
 * Provides a default method that builds a SQL string listing vApp VMs as rows of id, name, VM
 * type, hypervisor type and a null sub-type, filtered by whether a job of type 0 or 1 has them as
 * source.
 */
package com.company.product.hypervisors.vcloud.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;

import org.apache.commons.lang3.StringUtils;

public interface GlobalSearchVcloudQuery {
  default String buildSqlQueryFindProtectedVappVMs(String searchText, boolean isUsedAsSource) {
    StringBuilder sb = new StringBuilder();
    sb.append(" select vms.id, vms.name, '" + ApiConstants.VCLOUD_TYPE.VCLOUD_VM.toString() + "', '" + ApiConstants.HvType.VCLOUD.toString() + "', NULL"); // Sub-type is not needed here.
    sb.append(" from vcloud_VirtualMachines vms ");
    sb.append("where exists (select 1 from vcloud_Vapps t ");
    // True keeps only VMs that such a job uses as source; false keeps only those with no such job.
    sb.append("where " + (isUsedAsSource ? "" : "not") + " exists ");
    sb.append("( select 1 from JobObjects jo left join Jobs j on jo.JobId = j.Id ");
    sb.append("where jo.SourceVid like '" + ApiConstants.VCLOUD_TYPE.VCLOUD_VM.toString() + "%' and (j.Type = 1 OR j.Type = 0) ");
    // Strips the VM type plus "-" from SourceVid and casts the rest to int to match vms.id.
    sb.append("and cast(replace(jo.SourceVid, '" + ApiConstants.VCLOUD_TYPE.VCLOUD_VM.toString() + "-', '') as int) = vms.id) ");
    sb.append("and vms.VAPPID = t.ID )");

    // The :searchText named parameter appears only for non-empty text, so it must be bound only in
    // that case.
    if (!StringUtils.isEmpty(searchText))
      sb.append("and lower(vms.name) like :searchText ");

    return sb.toString();
  }
}
