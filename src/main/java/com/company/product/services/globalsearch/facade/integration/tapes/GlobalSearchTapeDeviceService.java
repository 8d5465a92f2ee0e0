/*
 * Sits between the tape-device integration and its DAO. It passes search text and limit through
 * unchanged and rethrows any Throwable as GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.tapes;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTapeDeviceService {

    @Autowired
    GlobalSearchTapeDeviceDao globalSearchTapeDeviceDao;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * The DAO result is returned as is, with no filtering or reordering. The limit is applied only
     * by the layer below.
     */
    public List<ItemDto> search(final String searchText, final int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchTapeDeviceDao.search(searchText, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
