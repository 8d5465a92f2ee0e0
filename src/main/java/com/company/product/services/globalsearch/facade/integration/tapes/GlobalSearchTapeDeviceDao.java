/*
 * Spring repository that runs the tape device search. For each call it creates a new query
 * builder, sets the limit and search text, and returns the builder's results. Any Throwable,
 * including an exception the builder already raised, is wrapped in GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.tapes;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.tapes.query.search.GlobalSearchTapeDeviceQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalSearchTapeDeviceDao
{
	@Autowired
	private IntegrationLocatorService integrationLocatorService;
	@Autowired
	private SessionFactory sessionFactory;

	public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException
	{
		try
		{
			return new GlobalSearchTapeDeviceQueryBuilder(integrationLocatorService, sessionFactory)
			.setLimit(limit)
			.setSearchText(searchText)
			.getResults();
		}
		catch (Throwable t)
		{
			throw new GlobalSearchServiceException(t);
		}
	}
}
