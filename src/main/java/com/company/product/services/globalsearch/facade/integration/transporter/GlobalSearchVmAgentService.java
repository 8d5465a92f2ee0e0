/*
 * Acts as a thin service layer for the transporter search. searchByName passes name and limit
 * unchanged to GlobalSearchVmAgentDao and returns its items, turning any Throwable, errors
 * included, into GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.transporter;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchVmAgentService {
    
    @Autowired
    private GlobalSearchVmAgentDao globalSearchVmAgentDao;

    public List<ItemDto> searchByName(String name, int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchVmAgentDao.searchByName(name, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

  
}
