/*
 * Builds the SQL that the global search runs to find protected Office 365 objects, with one query
 * per object kind. buildSqlQueries passes the same search text to five private builders and
 * returns their results as a list. Each builder hands a table name, an Office 365 type name and
 * the hypervisor type name to an inherited helper, always with the protected flag set to true.
 */
package com.company.product.hypervisors.office365.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchOffice365ProtectedItemQuery implements GlobalSearchCategoryQuery {

    /**
     * The list follows the argument order here: mailboxes, OneDrives, Teams, SharePoint sites,
     * then discovery items. This differs from the order in which the private methods are declared
     * below.
     */
    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(buildSqlQueryFindProtectedMailboxes(searchText),
                buildSqlQueryFindProtectedOneDrives(searchText),
                buildSqlQueryFindProtectedTeams(searchText),
                buildSqlQueryFindProtectedSharePoints(searchText),
                buildSqlQueryFindProtectedAccounts(searchText));
    }

    private String buildSqlQueryFindProtectedMailboxes(String searchText) {
        // Mailboxes, OneDrives and SharePoint sites pass the OFFICE365TYPEGROUPID column name to
        // the helper, while Teams and discovery items pass null instead.
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("office365_ExchangeMailboxes", ApiConstants.OFFICE365_TYPE.OFFICE365_EXCHANGE_MAILBOX.toString(), ApiConstants.HvType.OFFICE365.toString(),
                searchText, "OFFICE365TYPEGROUPID", true);
    }

    private String buildSqlQueryFindProtectedOneDrives(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("office365_OneDrives", ApiConstants.OFFICE365_TYPE.OFFICE365_ONE_DRIVE.toString(), ApiConstants.HvType.OFFICE365.toString(),
                searchText, "OFFICE365TYPEGROUPID", true);
    }

    private String buildSqlQueryFindProtectedSharePoints(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("office365_SharePoints", ApiConstants.OFFICE365_TYPE.OFFICE365_SHARE_POINT.toString(), ApiConstants.HvType.OFFICE365.toString(),
                searchText, "OFFICE365TYPEGROUPID", true);
    }

    private String buildSqlQueryFindProtectedAccounts(String searchText) {
        // Discovery items use the item-level helper, not the VM-level helper used for the other
        // four kinds.
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("office365_DiscoveryItems", ApiConstants.OFFICE365_TYPE.OFFICE365_DISCOVERY_ITEM.toString(),
                ApiConstants.HvType.OFFICE365.toString(), searchText, null, true);
    }

    private String buildSqlQueryFindProtectedTeams(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("office365_Teams", ApiConstants.OFFICE365_TYPE.OFFICE365_TEAM.toString(), ApiConstants.HvType.OFFICE365.toString(),
                searchText, null, true);
    }
}
