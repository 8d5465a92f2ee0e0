/*
 * Builds the global search query for transporters that are neither physical machine agents nor VM
 * agents, the two types the sibling builders select. Each row carries id, name, the TRANSPORTER
 * label and the NONE hypervisor ordinal. The search text and sort direction come from inherited
 * base-class state.
 */
package com.company.product.services.globalsearch.facade.integration.transporter.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class GlobalSearchTransporterQueryBuilder extends GlobalSearchCategoryQueryBuilder{

    public GlobalSearchTransporterQueryBuilder(
            IntegrationLocatorService integrationLocatorService,
            SessionFactory sessionFactory) {
        super(integrationLocatorService, sessionFactory);
    }

    @Override
    public Query buildQuery() {
        return sessionFactory.getCurrentSession().createQuery(buildHqlQueryFindTransporter());
    }
    
    @Override
    public ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory() {
        return ApiConstants.GLOBAL_SEARCH_CATEGORY.TRANSPORTER;
    }
    
    private String buildHqlQueryFindTransporter() {
        String hql = "select o.id, o.name, '" + ApiConstants.TYPE.TRANSPORTER.toString() + "', " + CommonConstants.HvType.NONE.ordinal() +
                    " from " + TransporterHost.class.getName() + " o";
        if (!StringUtils.isEmpty(searchText)) {
            // Host types are compared by enum ordinal, so reordering the TransporterHost.TYPE
            // constants changes which rows are excluded.
            hql += " where o.type NOT IN (" + TransporterHost.TYPE.PHYSICAL.ordinal() + "," + TransporterHost.TYPE.VMAGENT.ordinal() + ")";
            hql += " and (lower(o.name) like :searchText"; 
            hql += " or lower(o.host) like :searchText)";
        }
        // The direction from order applies only to o.id. lower(o.name) has no direction and so
        // sorts ascending, with the id breaking ties between equal names.
        hql += " order by lower(o.name), o.id " + order.getType();
        return hql;
    }

}
