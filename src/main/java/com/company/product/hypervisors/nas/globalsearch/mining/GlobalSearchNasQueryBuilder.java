/*
 * Builds the mining search query for NAS file shares, protected or unprotected, through the
 * template builder and category constants of GlobalSearchHypervisorQueryBuilder; no replica query
 * is built.
 */
package com.company.product.hypervisors.nas.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchNasQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

	@Override
	public String buildQueryForProtected(String searchText) {
		return buildQueryFor(true, searchText);
	}

	@Override
	public String buildQueryForUnProtected(String searchText) {
		return buildQueryFor(false, searchText);
	}

	private String buildQueryFor(boolean isProtected, String searchText) {
		// The FM format drops the padding that to_char adds, so a numeric connection type becomes
		// plain text such as '2' rather than ' 2'.
		final String subColumnName = "to_char(t.ConnectionType,'FM999999999999999999')";
		final String category = isProtected ? protectedCategory : unProtectedCategory;
		List<String> queries = CollectionUtils.arl(
				buildQueryFromTemplate(true, category, "nas_FileShares", ApiConstants.NAS_TYPE.FILE_SHARE.toString(),
						ApiConstants.HvType.NAS.ordinal(), subColumnName, isProtected, null, searchText));
		// With only one query in the list, the join returns it unchanged.
		return String.join(" UNION ALL ", queries);
	}

	@Override
	public String buildReplicaQuery(String searchText) {
		return null;
	}

}
