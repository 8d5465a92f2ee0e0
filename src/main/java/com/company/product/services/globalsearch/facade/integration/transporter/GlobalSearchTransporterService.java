/*
 * Passes transporter searches to the DAO with text and limit unchanged. Any Throwable is rethrown
 * as GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.transporter;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTransporterService {

    @Autowired
    private GlobalSearchTransporterDao globalSearchTransporterDao;

    /**
     * The name is used as the search text, and the DAO's result list is returned as is.
     */
    public List<ItemDto> searchByName(final String name, final int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchTransporterDao.searchByName(name, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
