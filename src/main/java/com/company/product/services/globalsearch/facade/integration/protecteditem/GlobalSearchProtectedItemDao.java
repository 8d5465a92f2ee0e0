/*
 * Runs the protected item name search against the database, then lets each item's hypervisor
 * integration complete that item; it also offers a job lookup by vid. Both methods catch any
 * Throwable, including errors and unchecked exceptions, and rethrow it as
 * GlobalSearchServiceException, so callers only ever see that one checked type.
 */
package com.company.product.services.globalsearch.facade.integration.protecteditem;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.facade.GlobalSearchDao;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.query.search.GlobalSearchProtectedItemQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalSearchProtectedItemDao extends GlobalSearchDao {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private SessionFactory sessionFactory;

    public List<ItemDto> searchByName(final String searchText, final int limit) throws GlobalSearchServiceException {
        try {
            // A new builder is made for each call, so the search text and limit of separate
            // requests never share state. Both values must be set before getResults runs.
            final List<ItemDto> itemDtos = new GlobalSearchProtectedItemQueryBuilder(integrationLocatorService, sessionFactory)
                    .setSearchText(searchText)
                    .setLimit(limit)
                    .getResults();

            // Let the matching hypervisor integration fill in each item's sub type
            for (final ItemDto itemDto : itemDtos) {
                // The integration is chosen by each item's own hypervisor type, so one result list
                // can mix items handled by different integrations. Any exception from this lookup
                // or from the update aborts the whole search, not just the one item.
                final GlobalSearchHypervisorIntegration integration = this.integrationLocatorService
                        .getIntegrations(GlobalSearchHypervisorIntegration.class)
                        .get(CommonConstants.HvType.valueOf(itemDto.getHvType()));
                // Any return value is ignored, so the update has to change the passed itemDto
                // itself for it to show in the returned list.
                integration.updateSubTypeItem(itemDto);
            }

            return itemDtos;
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    public List<JobItemDto> getJobsUseProtectedItemAsEitherSourceOrTarget(final String vid) throws GlobalSearchServiceException {
        try {
            // Delegates to the lookup inherited from GlobalSearchDao; only the exception type
            // changes here.
            return getJobsUseObjectAsEitherSourceOrTarget(vid);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
