/*
 * Builds the HQL query for the backup repository search category. Each row selects the repository
 * id and name, the category name as a string literal and the ordinal of HvType.NONE, so the rows
 * share the column layout of the other categories. A name or path filter is added only when there
 * is search text. The order direction comes from the inherited order field, and the query is
 * created on the current session.
 */
package com.company.product.services.globalsearch.facade.integration.repository.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class GlobalSearchBackupRepositoryQueryBuilder extends GlobalSearchCategoryQueryBuilder {
  public GlobalSearchBackupRepositoryQueryBuilder(IntegrationLocatorService integrationLocatorService, SessionFactory sessionFactory) {
    super(integrationLocatorService, sessionFactory);
  }

  @Override
  public Query buildQuery() {
    return sessionFactory.getCurrentSession()
        .createQuery(buildHqlQueryFindBackupRepository());
  }

  @Override
  public ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory() {
    return ApiConstants.GLOBAL_SEARCH_CATEGORY.BACKUP_REPOSITORY;
  }

  private String buildHqlQueryFindBackupRepository() {
    String hql = "select o.id, o.name, '" + ApiConstants.GLOBAL_SEARCH_CATEGORY.BACKUP_REPOSITORY.toString() + "', " + CommonConstants.HvType.NONE.ordinal() +
        " from " + BackupRepository.class.getName() + " o";
    // With null or empty search text there is no where clause, so every repository matches and
    // only the limit and ordering apply.
    if (!StringUtils.isEmpty(searchText)) {
      // The same :searchText parameter is used for both the name and the path conditions, so one
      // bound value serves both.
      hql += " where lower(o.name) like :searchText";
      hql += " or lower(o.path) like :searchText";
    }
    // The id is a tiebreaker for names equal after lowercasing, such as "Repo" and "repo", so rows
    // keep a fixed order across calls.
    hql += " order by lower(o.name) " + order.getType() + ", o.id " + order.getType();
    return hql;
  }
}
