package com.company.product.services.inventory.mining;

import com.company.product.constants.CommonConstants;

import org.apache.commons.lang3.StringUtils;

public interface InventoryHypervisorQueryBuilder {
	public static final String MASTERTENANTVID = "MASTERTENANTVID";

	/**
	 *
	 * @param tableName table or view name
	 * @param hvType refer to constants like AWS, HYPERV, NIMBLE ....
	 * @param masterVidColumn name of column which holds TenantId or TerminalServer VM id .
	 * 							If objects is not being hosted nor managed - just set it to empty.
	 * @param searchText when not empty, a name filter is added
	 * @return the sub-query selecting id, name, master vid and type
	 */
	default String buildQueryTemplate(String tableName, CommonConstants.HvType hvType, String masterVidColumn, String searchText) {

		// With no master column the sub-query selects '' instead. Every sub-query therefore has
		// the same four columns (id, name, MASTERTENANTVID, TYPE) in that order, which UNION ALL
		// requires.
		String query = "(SELECT  o.id AS id, o.name AS name, " + (StringUtils.isNotEmpty(masterVidColumn)? "o." + masterVidColumn : "''") +
				" AS " + MASTERTENANTVID + ", '" + hvType.toString() + "' AS TYPE FROM " + tableName + " AS o " + (StringUtils.isNotEmpty(searchText)?
				buildWhereClause(searchText) : "") + ")";
		return query;
	}

	/**
	 * Builds the name filter bound to the {@code :searchText} parameter.
	 */
	default String buildWhereClause(String searchText) {
		// Whoever includes this clause must bind :searchText, or the query fails. The pattern is
		// used exactly as bound.
		return " WHERE lower(o.name) like :searchText ";
	}

	String buildQuery(String searchText);
}
