/*
 * Runs the unprotected-item search, then lets each item's hypervisor-specific integration enrich
 * it. A fresh query builder takes the text and limit and produces ItemDto results. Each result's
 * hvType picks a GlobalSearchHypervisorIntegration from IntegrationLocatorService, and its
 * updateSubTypeItem is called on the item before the list is returned.
 */
package com.company.product.services.globalsearch.facade.integration.unprotecteditem;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.unprotecteditem.query.search.GlobalSearchUnProtectedItemQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalSearchUnProtectedItemDao {
    
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    
    @Autowired
    private SessionFactory sessionFactory;

    public List<ItemDto> searchByName(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            // Building a new instance on each call keeps one call's search text and limit from
            // being shared with another.
            List<ItemDto> itemDtos = new GlobalSearchUnProtectedItemQueryBuilder(integrationLocatorService, sessionFactory)
            .setSearchText(searchText)
            .setLimit(limit)
            .getResults();
            for(ItemDto itemDto : itemDtos) {
                GlobalSearchHypervisorIntegration integration = integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class)
                        .get(CommonConstants.HvType.valueOf(itemDto.getHvType()));
                // Any return value is ignored, so changes must be made on the item itself, which
                // stays in the returned list. A failure on one item throws out of the whole
                // search.
                integration.updateSubTypeItem(itemDto);
            }
            return itemDtos;
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
    
}
