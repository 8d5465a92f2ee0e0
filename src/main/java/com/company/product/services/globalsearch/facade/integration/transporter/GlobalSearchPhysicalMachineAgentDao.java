/*
 * Runs the physical-machine agent global search. Each call builds a
 * GlobalSearchPhysicalMachineAgentQueryBuilder with the injected locator and session factory, sets
 * the text and limit, and returns its results. Any Throwable is rethrown as
 * GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.transporter;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.transporter.query.search.GlobalSearchPhysicalMachineAgentQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalSearchPhysicalMachineAgentDao {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private org.hibernate.SessionFactory sessionFactory;

    public List<ItemDto> searchByName(final String searchText, final int limit) throws GlobalSearchServiceException {
        try {
            // A new builder is made per call because the text and limit are stored on the builder
            // by the chained setters. Concurrent searches therefore never share that state.
            return new GlobalSearchPhysicalMachineAgentQueryBuilder(integrationLocatorService, sessionFactory).setSearchText(searchText).setLimit(limit).getResults();
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
