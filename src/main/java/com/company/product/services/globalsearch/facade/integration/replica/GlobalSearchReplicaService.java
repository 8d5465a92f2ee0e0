/*
 * Pass-through service between the replica integration and GlobalSearchReplicaDao. Each method
 * hands its arguments to the DAO unchanged and converts any Throwable into
 * GlobalSearchServiceException, so a DAO failure arrives wrapped twice.
 */
package com.company.product.services.globalsearch.facade.integration.replica;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchReplicaService {

    @Autowired
    private GlobalSearchReplicaDao globalSearchReplicaDao;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * name becomes the DAO's search text; limit is passed on as given.
     */
    public List<ItemDto> searchByName(final String name, final int limit) throws GlobalSearchServiceException {
        try {
            return this.globalSearchReplicaDao.searchByName(name, limit);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * The vid is forwarded as is; matching on either side of a job happens in the DAO's inherited
     * helper.
     */
    public List<JobItemDto> getJobsUseReplicaAsEitherSourceOrTarget(final String vid) throws GlobalSearchServiceException {
        try {
            return this.globalSearchReplicaDao.getJobsUseReplicaAsEitherSourceOrTarget(vid);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

}
