/*
 * Serves the unprotected-item category of global search under
 * PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY. search delegates to GlobalSearchUnProtectedItemService.
 * getDetail reads the hypervisor type encoded in the vid and forwards the vid to the matching
 * GlobalSearchHypervisorIntegration, which builds the ProtectedItemDetailResponse. Both methods
 * turn any Throwable into GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.unprotecteditem;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.services.core.annotations.N;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalSearchUnProtectedItemIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GlobalSearchUnProtectedItemService globalSearchUnProtectedItemService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            List<ItemDto> result = globalSearchUnProtectedItemService.searchByName(searchText, limit);
            return result;
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly=true)
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
	public ProtectedItemDetailResponse getDetail(String vid, @N Integer clientTimeOffsetToUtc) 
	        throws GlobalSearchServiceException {
        try {
            // Only the hypervisor type is taken from TypeInfo. The chosen integration receives the
            // full vid, not its parsed parts.
            final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
            // The response is exactly what the integration chosen by hvType returns; this method
            // adds nothing to it.
            return integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class)
                    .get(typeInfo.getHvType())
                    .getProtectedItemDetail(vid);
        } catch(Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
