/*
 * Passes searches through from GlobalSearchUnProtectedItemIntegration to
 * GlobalSearchUnProtectedItemDao. searchByName forwards name and limit and rethrows any Throwable
 * as GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.unprotecteditem;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchUnProtectedItemService {
    
    /**
     * The field holds GlobalSearchUnProtectedItemDao, the only collaborator this service uses.
     */
    @Autowired
    private GlobalSearchUnProtectedItemDao globalSearchProctectedItemDao;
    
    public List<ItemDto> searchByName(String name, int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchProctectedItemDao.searchByName(name, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
 
}
