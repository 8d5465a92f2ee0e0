/*
 * Thin service layer between the protected item integration and GlobalSearchProtectedItemDao. Each
 * method forwards its arguments unchanged and turns any Throwable into
 * GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.protecteditem;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchProtectedItemService {

    @Autowired
    private GlobalSearchProtectedItemDao globalSearchProtectedItemDao;

    /**
     * The name parameter becomes the DAO's search text, and limit passes straight through.
     */
    public List<ItemDto> searchByName(final String name, final int limit) throws GlobalSearchServiceException {
        try {
            return this.globalSearchProtectedItemDao.searchByName(name, limit);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * The vid is forwarded as is. The DAO already wraps its own failures, so a failure here
     * carries two layers of GlobalSearchServiceException.
     */
    public List<JobItemDto> getJobsUseProtectedItemAsEitherSourceOrTarget(final String vid) throws GlobalSearchServiceException {
        try {
            return this.globalSearchProtectedItemDao.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
