/*
 * Builds the SQL for the protected file share search category. The result is a one-element list
 * holding the query made by the default builder of GlobalSearchCategoryQuery for the
 * nas_FileShares table.
 */
package com.company.product.hypervisors.nas.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchNasProtectedItemQuery implements GlobalSearchCategoryQuery {

	@Override
	public List<String> buildSqlQueries(String searchText) {
		return CollectionUtils.arl(//
				buildSqlQueryFindProtectedFileShares(searchText));
	}

	private String buildSqlQueryFindProtectedFileShares(String searchText) {
		// The final true selects protected items, and ConnectionType is the sub-type column.
		return buildSqlQueryFindVmsByBackupOrReplicationJobs("nas_FileShares", ApiConstants.NAS_TYPE.FILE_SHARE.toString(),
				ApiConstants.HvType.NAS.toString(), searchText, "ConnectionType", true);
	}
}
