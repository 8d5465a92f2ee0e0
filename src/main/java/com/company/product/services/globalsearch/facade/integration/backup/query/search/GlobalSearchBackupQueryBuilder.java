/*
 * Builds the HQL that finds backup objects for the BACKUP category of global search. Each row
 * holds id, name, a constant type literal, hvType, uuid and a storage type of REPOSITORY or TAPE,
 * chosen by whether the backup has a repository. The inherited searchText adds a name filter, and
 * the inherited order sets the id direction; the query runs in the current session, and rows are
 * mapped by BackupObjectResultTransformer.
 */
package com.company.product.services.globalsearch.facade.integration.backup.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.ResultTransformer;

public class GlobalSearchBackupQueryBuilder extends GlobalSearchCategoryQueryBuilder {

  public GlobalSearchBackupQueryBuilder(IntegrationLocatorService integrationLocatorService,
                                        SessionFactory sessionFactory) {
    super(integrationLocatorService, sessionFactory);
  }

  @Override
  public Query buildQuery() {
    // HQL, not SQL, so the query names the entity class rather than a table.
    return sessionFactory.getCurrentSession().createQuery(buildHqlQueryFindBackup());
  }

  @Override
  public ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory() {
    return ApiConstants.GLOBAL_SEARCH_CATEGORY.BACKUP;
  }

  private String buildHqlQueryFindBackup() {
    // Type and storage names are string literals in the select; the case gives REPOSITORY when
    // o.repository.id is set and TAPE otherwise.
    String hql = "select o.id, o.name, '"+ ApiConstants.TYPE.BACKUP_OBJECT.toString()+"', o.hvType, o.uuid, " +
            " ( case when o.repository.id is not null then '"+ GlobalSearchConstants.BACKUP_STORAGE.REPOSITORY.toString()
                    +"' else '" + GlobalSearchConstants.BACKUP_STORAGE.TAPE.toString() + "' end ) " +
                    " as storageType " +
            " from " + BackupObject.class.getName() + " o";
    // isEmpty treats both null and "" as no filter, so all backup objects are selected.
    if(!StringUtils.isEmpty(searchText)) {
      // The :searchText parameter exists only in this branch, so its binding must follow the same
      // empty check.
      hql += " where lower(o.name) like :searchText";
    }
    // The direction applies to o.id only; names sort ascending, so with a descending order two
    // backups named the same come highest id first.
    hql += " order by lower(o.name), o.id "+order.getType();
    return hql;
  }

  @Override
  protected ResultTransformer getResultTransformer() {
    // A new transformer per call, tagged with this builder's BACKUP category.
    return new BackupObjectResultTransformer(getCategory());
  }
}
