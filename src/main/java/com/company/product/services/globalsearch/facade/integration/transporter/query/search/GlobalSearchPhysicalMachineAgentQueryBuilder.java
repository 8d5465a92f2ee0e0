/*
 * Builds the global search query for physical machine agents. It selects id, name, the TRANSPORTER
 * label and the PHYSICAL hypervisor ordinal from TransporterHost rows, ordered by name.
 * searchText, order and sessionFactory are inherited, and :searchText is not bound here.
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

public class GlobalSearchPhysicalMachineAgentQueryBuilder extends GlobalSearchCategoryQueryBuilder{

    public GlobalSearchPhysicalMachineAgentQueryBuilder(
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
        return ApiConstants.GLOBAL_SEARCH_CATEGORY.PHYSICAL_MACHINE_AGENT;
    }
    
    private String buildHqlQueryFindTransporter() {
        String hql = "select o.id, o.name, '" + ApiConstants.TYPE.TRANSPORTER.toString() + "', " + CommonConstants.HvType.PHYSICAL.ordinal() + 
                " from " + TransporterHost.class.getName() + " o";
        // The type filter sits inside this branch, so a null or empty searchText adds no where
        // clause and selects every TransporterHost row.
        if (!StringUtils.isEmpty(searchText)) {
            // The parentheses keep the host match under the type check; and binds tighter than or,
            // so without them any host whose host field matches would be returned.
            hql += " where o.type = " + TransporterHost.TYPE.PHYSICAL.ordinal() +
                   " and (lower(o.name) like :searchText"; 
            hql += " or lower(o.host) like :searchText)";
        }
        hql += " order by lower(o.name), o.id " + order.getType();
        return hql;
    }

}
