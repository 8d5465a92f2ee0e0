/*
 * Builds the matching queries for Office 365 objects that are not protected. It mirrors the
 * protected-item query class, with the same tables, types and grouping arguments, but sets the
 * protected flag to false. buildSqlQueries returns five SQL strings in this order: mailboxes,
 * OneDrives, Teams, SharePoint sites, discovery items. SharePoint is the only kind that adds an
 * extra condition, which it passes through a longer helper overload.
 */
package com.company.product.hypervisors.office365.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchOffice365UnprotectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(buildSqlQueryFindUnProtectedMailboxes(searchText),
                buildSqlQueryFindUnProtectedOneDrives(searchText),
                buildSqlQueryFindUnProtectedTeams(searchText),
                buildSqlQueryFindUnProtectedSharePoints(searchText),
                buildSqlQueryFindUnProtectedAccounts(searchText));
    }

    private String buildSqlQueryFindUnProtectedMailboxes(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("office365_ExchangeMailboxes", ApiConstants.OFFICE365_TYPE.OFFICE365_EXCHANGE_MAILBOX.toString(), ApiConstants.HvType.OFFICE365.toString(),
                searchText, "OFFICE365TYPEGROUPID", false);
    }

    private String buildSqlQueryFindUnProtectedOneDrives(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("office365_OneDrives", ApiConstants.OFFICE365_TYPE.OFFICE365_ONE_DRIVE.toString(), ApiConstants.HvType.OFFICE365.toString(),
                searchText, "OFFICE365TYPEGROUPID", false);
    }

    private String buildSqlQueryFindUnProtectedSharePoints(String searchText) {
        // This condition drops SharePoint rows whose topLevelSiteId is set. It names the alias t,
        // so it only works if the helper's SQL gives the searched table that alias.
        final String additionalFilter = "t.topLevelSiteId is null";
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("office365_SharePoints", ApiConstants.OFFICE365_TYPE.OFFICE365_SHARE_POINT.toString(), ApiConstants.HvType.OFFICE365.toString(),
                searchText, "OFFICE365TYPEGROUPID", false, additionalFilter);
    }

    private String buildSqlQueryFindUnProtectedAccounts(String searchText) {
        // As in the protected case, discovery items go through the item-level helper with a null
        // grouping column.
        return buildSqlQueryFindItemsByBackupOrReplicationJobs("office365_DiscoveryItems", ApiConstants.OFFICE365_TYPE.OFFICE365_DISCOVERY_ITEM.toString(),
                ApiConstants.HvType.OFFICE365.toString(), searchText, null, false);
    }

    private String buildSqlQueryFindUnProtectedTeams(String searchText) {
        return buildSqlQueryFindVmsByBackupOrReplicationJobs("office365_Teams", ApiConstants.OFFICE365_TYPE.OFFICE365_TEAM.toString(), ApiConstants.HvType.OFFICE365.toString(),
                searchText, null, false);
    }
}
