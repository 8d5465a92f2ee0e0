/*
 * Builds the replica search query by asking each registered hypervisor integration for its own SQL
 * strings and merging them into one native query. Every integration receives the current search
 * text through buildReplicaQuery, and integrations that return null or an empty list add nothing.
 * The collected strings go to the parent's unionSqlQueriesAndOrderByName, and the resulting SQL is
 * created on the current Hibernate session.
 */
package com.company.product.services.globalsearch.facade.integration.replica.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class GlobalSearchReplicaQueryBuilder extends GlobalSearchCategoryQueryBuilder
{
	public GlobalSearchReplicaQueryBuilder(IntegrationLocatorService integrationLocatorService, SessionFactory sessionFactory)
	{
		super(integrationLocatorService, sessionFactory);
	}

	@Override
	public Query buildQuery()
	{
		List<String> queries = new ArrayList<>();
		Collection<GlobalSearchHypervisorIntegration> integrations =
				integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class).getIntegrations();
		for (GlobalSearchHypervisorIntegration sii : integrations)
		{
			List<String> list = sii.buildReplicaQuery(searchText);
			// Null and empty results are skipped, so an integration with no replica data adds no
			// fragment to the union.
			if (list != null && !list.isEmpty())
			{
				queries.addAll(list);
			}
		}
		// All fragments are passed together, so the union and the ordering by name are applied
		// once over every integration's rows.
		String queryString = unionSqlQueriesAndOrderByName(queries.toArray(new String[0]));
		return sessionFactory.getCurrentSession().createSQLQuery(queryString);
	}

	@Override
	public ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory()
	{
		return ApiConstants.GLOBAL_SEARCH_CATEGORY.REPLICA;
	}
}
