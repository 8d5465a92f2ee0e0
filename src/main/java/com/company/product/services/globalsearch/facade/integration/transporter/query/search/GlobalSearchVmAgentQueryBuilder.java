/*
 * Builds the global search query for VM agents. It returns TransporterHost rows of type VMAGENT
 * whose lower-cased name or host matches :searchText, as id, name, the TRANSPORTER label and the
 * VMAGENT hypervisor ordinal, sorted by name.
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

public class GlobalSearchVmAgentQueryBuilder extends GlobalSearchCategoryQueryBuilder{

    public GlobalSearchVmAgentQueryBuilder(
            IntegrationLocatorService integrationLocatorService,
            SessionFactory sessionFactory) {
        super(integrationLocatorService, sessionFactory);
    }

    @Override
    public Query buildQuery() {
        return sessionFactory.getCurrentSession().createQuery(buildHqlQueryFindVmAgent());
    }
    
    @Override
    public ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory() {
        return ApiConstants.GLOBAL_SEARCH_CATEGORY.VM_AGENT;
    }
    
    private String buildHqlQueryFindVmAgent() {
        // The fourth column is a constant rather than a row value, so every result of this
        // category carries the same hypervisor type.
        String hql = "select o.id, o.name, '" + ApiConstants.TYPE.TRANSPORTER.toString() + "', " + CommonConstants.HvType.VMAGENT.ordinal() +
                " from " + TransporterHost.class.getName() + " o"; 
        if (!StringUtils.isEmpty(searchText)) {
            // With non-empty text the clause reads "where o.type = <VMAGENT ordinal> and
            // (lower(o.name) like :searchText or lower(o.host) like :searchText)". The parentheses
            // keep both matches under the type check.
            hql += " where o.type = " + TransporterHost.TYPE.VMAGENT.ordinal() +
                   " and (lower(o.name) like :searchText";
            hql += " or lower(o.host) like :searchText)";
        }
        hql += " order by lower(o.name), o.id " + order.getType();
        return hql;
    }

}
