package com.company.product.services.globalsearch.facade.integration.unprotecteditem.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;

/**
 * Builds search query for Unprotected item category. It operates on list of subqueries which are created by integrations,
 * on the list of integrations it:
 * 1) calls an integration to create subquery
 * 2) Unions all subqueries into one
 */
public class GlobalSearchUnProtectedItemQueryBuilder extends GlobalSearchCategoryQueryBuilder {

    public GlobalSearchUnProtectedItemQueryBuilder(IntegrationLocatorService integrationLocatorService, SessionFactory sessionFactory) {
        super(integrationLocatorService, sessionFactory);
    }

    @Override
    public Query buildQuery() {
        // Get integrations and for each integration get SQl subquery
        List<String> queries = new ArrayList<>();
        Collection<GlobalSearchHypervisorIntegration> integrations = integrationLocatorService.
                getIntegrations(GlobalSearchHypervisorIntegration.class).getIntegrations();
        for (GlobalSearchHypervisorIntegration integration : integrations) {
            // Integrations may return null or an empty list. Both are skipped, so only non-empty
            // subqueries are joined by the union.
            List<String> list = integration.buildUnprotectedItemQuery(searchText);
            if (list != null && !list.isEmpty()) {
                queries.addAll(list);
            }
        }
        // Union subqueries into one, create and return native SQL query
        String queryString = unionSqlQueriesAndOrderByName(queries.toArray(new String[]{}));
        // The union runs as native SQL through the current session, so a session must be bound to
        // the calling context. The searchText parameter is bound later, in getResults.
        return sessionFactory.getCurrentSession().createSQLQuery(queryString);
    }

    @Override
    public ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory() {
        // This category is handed to the result transformer and stamped on every returned row.
        return ApiConstants.GLOBAL_SEARCH_CATEGORY.UNPROTECTED_ITEM;
    }
}
