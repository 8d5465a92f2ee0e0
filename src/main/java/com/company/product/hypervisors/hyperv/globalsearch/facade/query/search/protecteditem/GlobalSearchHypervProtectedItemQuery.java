/*
 * Builds the global search SQL for protected Hyper-V items, one query each for VMs, clusters and
 * hosts, in that order. VMs go through the VM builder, and clusters and hosts through the generic
 * item builder. Both are interface default methods taking a table name, item type, hypervisor type
 * and the search text.
 */
package com.company.product.hypervisors.hyperv.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchHypervProtectedItemQuery implements GlobalSearchCategoryQuery {

	@Override
	public List<String> buildSqlQueries(String searchText) {
		return CollectionUtils.arl(
			buildSqlQueryFindProtectedVms(searchText),
			buildSqlQueryFindProtectedCluster(searchText),
			buildSqlQueryFindProtectedHost(searchText));
	}

	private String buildSqlQueryFindProtectedVms(String searchText) {
		return buildSqlQueryFindVmsByBackupOrReplicationJobs(
			"hyperv_VirtualMachines",
			ApiConstants.HYPERV_TYPE.HYPERV_VM.toString(),
			ApiConstants.HvType.HYPERV.toString(),
			searchText,
			null,
			true
		);
	}

	/**
	 * Clusters and hosts differ only in table name and item type; the trailing null and true
	 * arguments are the same as in the VM query.
	 */
	private String buildSqlQueryFindProtectedCluster(String searchText) {
		return buildSqlQueryFindItemsByBackupOrReplicationJobs(
			"hyperv_Clusters",
			ApiConstants.HYPERV_TYPE.HYPERV_CLUSTER.toString(),
			ApiConstants.HvType.HYPERV.toString(),
			searchText,
			null,
			true
		);
	}

	private String buildSqlQueryFindProtectedHost(String searchText) {
		return buildSqlQueryFindItemsByBackupOrReplicationJobs(
			"hyperv_Hosts",
			ApiConstants.HYPERV_TYPE.HYPERV_HOST.toString(),
			ApiConstants.HvType.HYPERV.toString(),
			searchText,
			null,
			true
		);
	}
}
