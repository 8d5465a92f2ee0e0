/*
 * Builds one combined SQL statement per search for Office 365 objects in the mining side of the
 * global search, and is registered as a Spring service. Each build method renders five template
 * queries, one per object kind, passes the hypervisor type as the enum's ordinal, and joins the
 * results with UNION ALL. The protected and unprotected variants differ in the category, in the
 * protected flag and in an extra SharePoint filter for the unprotected case.
 */
package com.company.product.hypervisors.office365.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchOffice365QueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    @Override
    public String buildQueryForProtected(String searchText) {
        // The first template argument is true for mailboxes, OneDrives, SharePoint sites and
        // Teams, and false only for discovery items.
        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, protectedCategory, "office365_ExchangeMailboxes", ApiConstants.OFFICE365_TYPE.OFFICE365_EXCHANGE_MAILBOX.toString(), ApiConstants.HvType.OFFICE365.ordinal(), true, searchText),
                buildQueryFromTemplate(true, protectedCategory, "office365_OneDrives", ApiConstants.OFFICE365_TYPE.OFFICE365_ONE_DRIVE.toString(), ApiConstants.HvType.OFFICE365.ordinal(), true, searchText),
                buildQueryFromTemplate(true, protectedCategory, "office365_SharePoints", ApiConstants.OFFICE365_TYPE.OFFICE365_SHARE_POINT.toString(), ApiConstants.HvType.OFFICE365.ordinal(), true, searchText),
                buildQueryFromTemplate(true, protectedCategory, "office365_Teams", ApiConstants.OFFICE365_TYPE.OFFICE365_TEAM.toString(), ApiConstants.HvType.OFFICE365.ordinal(), true, searchText),
                buildQueryFromTemplate(false, protectedCategory, "office365_DiscoveryItems", ApiConstants.OFFICE365_TYPE.OFFICE365_DISCOVERY_ITEM.toString(), ApiConstants.HvType.OFFICE365.ordinal(), true, searchText));
        // UNION ALL keeps duplicate rows and needs every subquery to return the same number of
        // compatible columns. For five queries q1 to q5 the result is "q1 UNION ALL q2 UNION ALL
        // q3 UNION ALL q4 UNION ALL q5".
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        // This filter leaves out SharePoint rows with a non-null topLevelSiteId. Only the
        // SharePoint call below uses the longer overload, which takes a null and this filter
        // before the search text.
        final String additionalFilter = "t.topLevelSiteId is null";
        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, unProtectedCategory, "office365_ExchangeMailboxes", ApiConstants.OFFICE365_TYPE.OFFICE365_EXCHANGE_MAILBOX.toString(), ApiConstants.HvType.OFFICE365.ordinal(), false, searchText),
                buildQueryFromTemplate(true, unProtectedCategory, "office365_OneDrives", ApiConstants.OFFICE365_TYPE.OFFICE365_ONE_DRIVE.toString(), ApiConstants.HvType.OFFICE365.ordinal(), false, searchText),
                buildQueryFromTemplate(true, unProtectedCategory, "office365_SharePoints", ApiConstants.OFFICE365_TYPE.OFFICE365_SHARE_POINT.toString(), ApiConstants.HvType.OFFICE365.ordinal(), null, false, additionalFilter, searchText),
                buildQueryFromTemplate(true, unProtectedCategory, "office365_Teams", ApiConstants.OFFICE365_TYPE.OFFICE365_TEAM.toString(), ApiConstants.HvType.OFFICE365.ordinal(), false, searchText),
                buildQueryFromTemplate(false, unProtectedCategory, "office365_DiscoveryItems", ApiConstants.OFFICE365_TYPE.OFFICE365_DISCOVERY_ITEM.toString(), ApiConstants.HvType.OFFICE365.ordinal(), false, searchText));
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        // Returns null instead of a query string, so a caller must treat null as meaning there is
        // no replica search for this source.
        return null;
    }

}
