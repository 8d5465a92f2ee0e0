/*
 * Passes physical-machine agent searches to the DAO with text and limit unchanged. Any Throwable
 * is rethrown as GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.transporter;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchPhysicalMachineAgentService {

    @Autowired
    private GlobalSearchPhysicalMachineAgentDao globalSearchPhysicalMachineAgentDao;

    /**
     * The name parameter is forwarded as the DAO's search text, and the DAO result is returned
     * unchanged.
     */
    public List<ItemDto> searchByName(final String name, final int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchPhysicalMachineAgentDao.searchByName(name, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
