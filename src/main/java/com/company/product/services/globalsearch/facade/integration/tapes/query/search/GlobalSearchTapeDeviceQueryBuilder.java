/*
 * Builds the HQL query that finds tape devices for global search. It matches on the device name or
 * location name, and returns rows for a custom transformer that also reads the device type.
 */
package com.company.product.services.globalsearch.facade.integration.tapes.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.tape.device.core.model.TapeDevice;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.ResultTransformer;

public class GlobalSearchTapeDeviceQueryBuilder extends GlobalSearchCategoryQueryBuilder {

    public GlobalSearchTapeDeviceQueryBuilder(IntegrationLocatorService integrationLocatorService, SessionFactory sessionFactory) {
        super(integrationLocatorService, sessionFactory);
    }

    @Override
    protected Query buildQuery() {
        return sessionFactory.getCurrentSession().createQuery(buildHqlFindTapeDevices());
    }

    private String buildHqlFindTapeDevices() {
        // Column positions matter here. TapeDeviceResultTransformer reads index 0 as id, 1 as
        // name, 2 as the category literal, 3 as 'TAPES' and 4 as the type. Reordering this SELECT
        // requires changing that transformer too.
        String sql = "SELECT "
                + " t0.id as id, "
                + " t0.name as name, "
                + " '" + ApiConstants.GLOBAL_SEARCH_CATEGORY.TAPE_DEVICE.toString() + "', "
                + "'TAPES', "
                + " t0.type as subType "
                + " FROM " + TapeDevice.class.getName() + " as t0"
                + " left join t0.location as loc";

        // The filter is added only for non-empty search text. The location is a left join, so
        // devices without a location still match on their own name.
        if (!StringUtils.isEmpty(searchText)) {
            sql += " WHERE "
                    + " lower(t0.name) like :searchText "
                    + "or lower(loc.name) like :searchText ";
        }
        // As with cartridges, the direction text follows only the lower-cased name. Ids stay
        // ascending, and the name serves only as a tie-breaker.
        sql += " order by t0.id, lower(t0.name) " + order.getType();
        return sql;
    }

    @Override
    protected ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory() {
        return ApiConstants.GLOBAL_SEARCH_CATEGORY.TAPE_DEVICE;
    }

    @Override
    public ResultTransformer getResultTransformer() {
        return new TapeDeviceResultTransformer(getCategory());
    }
}
