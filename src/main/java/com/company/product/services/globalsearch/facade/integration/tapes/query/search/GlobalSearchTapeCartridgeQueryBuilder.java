/*
 * Builds the HQL query that finds tape cartridges for global search. It uses the searchText, order
 * and sessionFactory fields inherited from the base builder. Each row holds the cartridge id, its
 * name with null replaced by an empty string, the category constant written as a string literal,
 * and the literal 'TAPES'.
 */
package com.company.product.services.globalsearch.facade.integration.tapes.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class GlobalSearchTapeCartridgeQueryBuilder extends GlobalSearchCategoryQueryBuilder {

    public GlobalSearchTapeCartridgeQueryBuilder(IntegrationLocatorService integrationLocatorService, SessionFactory sessionFactory) {
        super(integrationLocatorService, sessionFactory);
    }

    @Override
    protected Query buildQuery() {
        return sessionFactory.getCurrentSession().createQuery(buildHqlFindTapes());
    }

    private String buildHqlFindTapes() {
        // The media pool and location are left joins, so cartridges with neither still appear in
        // the results. Their joined names are null, and such rows can still match on uuid, name or
        // barcode.
        String sql = "SELECT "
                + " t0.id as id, "
                + " CASE WHEN t0.name is not null then t0.name ELSE '' END as name, "
                + "'" + ApiConstants.GLOBAL_SEARCH_CATEGORY.TAPE_CARTRIDGE.toString() + "' , "
                + " 'TAPES' "
                + " FROM " + TapeCartridge.class.getName() + " as t0"
                + " LEFT JOIN t0.mediaPool as t2"
                + " LEFT JOIN t0.location as t3 ";

        // With null or empty search text no WHERE clause is added and every cartridge is returned.
        // Otherwise a row matches if any of five lower-cased columns is like :searchText. Binding
        // that parameter, including its case and wildcards, happens outside this class.
        if (!StringUtils.isEmpty(searchText)) {
            sql += " WHERE "
                    + " lower(t0.uuid) like :searchText "
                    + " OR "
                    + " lower(t0.name) like :searchText "
                    + " OR "
                    + " lower(t0.barcode) like :searchText "
                    + " OR "
                    + " lower(t2.name) like :searchText "
                    + " OR "
                    + " lower(t3.name) like :searchText ";
        }
        // The direction from order.getType() applies only to t0.name, so ids always sort
        // ascending. For example, "desc" gives "order by t0.id, t0.name desc", and because ids
        // differ per row, the name term never changes the order.
        sql += " order by t0.id, t0.name " + order.getType();
        return sql;
    }

    @Override
    protected ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory() {
        return ApiConstants.GLOBAL_SEARCH_CATEGORY.TAPE_CARTRIDGE;
    }
}
