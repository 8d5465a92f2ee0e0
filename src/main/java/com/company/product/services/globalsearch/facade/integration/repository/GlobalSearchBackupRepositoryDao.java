/*
 * Spring repository that runs the backup repository search through a query builder and returns the
 * builder's results. Any Throwable from building or running the query, including errors, is
 * wrapped in GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.repository;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.repository.query.search.GlobalSearchBackupRepositoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalSearchBackupRepositoryDao {
  @Autowired
  private IntegrationLocatorService integrationLocatorService;
  @Autowired
  private SessionFactory sessionFactory;

  public List<ItemDto> searchByName(String searchText, int limit)
      throws GlobalSearchServiceException {
    try {
      // The builder keeps the search text and limit set on it, so a new builder for each call
      // keeps separate calls from sharing that state.
      return new GlobalSearchBackupRepositoryQueryBuilder(integrationLocatorService, sessionFactory)
          .setSearchText(searchText)
          .setLimit(limit)
          .getResults();
    } catch (Throwable t) {
      // Because this catches Throwable, a GlobalSearchServiceException raised inside the builder
      // is itself wrapped again here.
      throw new GlobalSearchServiceException(t);
    }
  }
}
