/*
 * Maps each row of the backup search query to a BackupObjectItemDto tagged with the category given
 * at construction, and passes the resulting list through unchanged.
 */
package com.company.product.services.globalsearch.facade.integration.backup.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.backup.dto.BackupObjectItemDto;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryResultTransformer;

import java.util.List;

/**
 * Transforms database results to {@link BackupObjectItemDto} for {@link com.company.product.api.constants.ApiConstants.GLOBAL_SEARCH_CATEGORY#BACKUP} category
 *
 */
public class BackupObjectResultTransformer extends GlobalSearchCategoryResultTransformer {

  public BackupObjectResultTransformer(ApiConstants.GLOBAL_SEARCH_CATEGORY category) {
    super(category);
  }

  @Override
  public Object transformTuple(Object[] tuple, String[] aliases) {
    // o.id, o.name, type, o.hvType, o.uuid, storageType [from CASE]
    // see [GlobalSearchBackupQueryBuilder.buildHqlQueryFindBackup]
    return new BackupObjectItemDto(
            convertToLongId(tuple[0]),
            (String)tuple[1],
            category,
            (String)tuple[2],
            convertToHvTypeString(tuple[3]),
            (String) tuple[5],
            (String) tuple[4]);
  }

  @Override
  public List transformList(List collection) {
    // No sorting or de-duplication here; the order set by the HQL is kept.
    return collection;
  }
}
