/*
 * Builds the global-search subquery for backup repositories from the BackupRepositories table,
 * mapped onto the shared column set with the BACKUP_REPOSITORY category and type and the NONE
 * hvType ordinal.
 */
package com.company.product.services.globalsearch.mining.repository;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchRepositoryMiningIntegration implements GlobalSearchDataMining {
    private static final String FROM = "(SELECT o.id AS id, o.name AS name, '" + GlobalSearchConstants.CATEGORY.BACKUP_REPOSITORY.toString() + "' AS category, '" + CommonConstants.HvType.NONE.ordinal() + "' AS hvType, '' AS uuid, '" + ApiConstants.TYPE.BACKUP_REPOSITORY.toString() + "' AS type, '' AS subType FROM " + "BackupRepositories" + " AS o  ";
    /**
     * With search text, a repository matches if its lowercased name or path matches :searchText;
     * without it, every repository is returned and no :searchText placeholder is present.
     */
    private static final String WHERE = " WHERE  ( lower(o.name) like :searchText or lower(o.path) like :searchText) ";
    @Override
    public String buildQuery(String searchText) {
        return StringUtils.isEmpty(searchText) ? FROM + " )" : FROM + WHERE + " )";
    }
}
