/*
 * Builds the native SQL for the protected item search category. It asks every registered
 * hypervisor integration for its own query fragments for the current search text and joins them
 * with a union ordered by name. The returned Hibernate query is made on the current session, so a
 * session must be bound to the calling context.
 */
package com.company.product.services.globalsearch.facade.integration.protecteditem.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class GlobalSearchProtectedItemQueryBuilder extends GlobalSearchCategoryQueryBuilder {

    /**
     * Only hands the two collaborators to the superclass, which keeps them in the fields that
     * buildQuery reads.
     */
    public GlobalSearchProtectedItemQueryBuilder(
            IntegrationLocatorService integrationLocatorService,
            SessionFactory sessionFactory) {

        super(integrationLocatorService, sessionFactory);
    }

    @Override
    public Query buildQuery() {
        final List<String> queries = new ArrayList<>();

        final Collection<GlobalSearchHypervisorIntegration> integrations = this.integrationLocatorService
                .getIntegrations(GlobalSearchHypervisorIntegration.class)
                .getIntegrations();

        // Collect the protected item queries of every hypervisor and union them into one SQL query
        for (final GlobalSearchHypervisorIntegration integration : integrations) {
            // searchText has to be set before this runs, since every integration builds its SQL
            // from it.
            final List<String> list = integration.buildProtectedItemQuery(this.searchText);

            // Integrations that return null or an empty list add no branch. For example, two
            // integrations giving two and one queries plus a third giving null yield three unioned
            // statements.
            if (list != null && !list.isEmpty()) {
                queries.addAll(list);
            }
        }

        final String queryString = unionSqlQueriesAndOrderByName(queries.toArray(new String[0]));
        // createSQLQuery makes a native SQL query, so every fragment must be plain SQL, not HQL.
        return this.sessionFactory.getCurrentSession().createSQLQuery(queryString);
    }

    @Override
    public ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory() {
        return ApiConstants.GLOBAL_SEARCH_CATEGORY.PROTECTED_ITEM;
    }
}
