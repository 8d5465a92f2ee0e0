/*
 * Database access for the replica category of global search. It offers a name search through a
 * fresh GlobalSearchReplicaQueryBuilder, and a lookup of jobs that use a replica vid as source or
 * target through the inherited GlobalSearchDao helper. Unlike the protected item DAO, results are
 * returned exactly as the builder gives them, with no per-item hypervisor step. Every failure
 * leaves as GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.replica;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchDao;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.replica.query.search.GlobalSearchReplicaQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalSearchReplicaDao extends GlobalSearchDao {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private SessionFactory sessionFactory;

    public List<ItemDto> searchByName(final String searchText, final int limit) throws GlobalSearchServiceException {
        try {
            // Search text and limit must be set before getResults runs; the builder lives only for
            // this call.
            return new GlobalSearchReplicaQueryBuilder(integrationLocatorService, this.sessionFactory)
                    .setSearchText(searchText)
                    .setLimit(limit)
                    .getResults();
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    public List<JobItemDto> getJobsUseReplicaAsEitherSourceOrTarget(final String vid) throws GlobalSearchServiceException {
        try {
            return getJobsUseObjectAsEitherSourceOrTarget(vid);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
