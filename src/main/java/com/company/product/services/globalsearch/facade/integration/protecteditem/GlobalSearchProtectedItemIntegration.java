/*
 * Serves the protected item category of global search. Name search goes through
 * GlobalSearchProtectedItemService. The detail view is built by the hypervisor integration that
 * the vid's type points to, and is then given the ids of jobs that already use the item as a
 * source. Both entry points need the view inventory permission and rethrow every failure as
 * GlobalSearchServiceException, so an error from the service layer arrives wrapped once more here.
 */
package com.company.product.services.globalsearch.facade.integration.protecteditem;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.services.core.annotations.N;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalSearchProtectedItemIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GlobalSearchProtectedItemService globalSearchProctectedItemService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private JobService jobService;

    /**
     * Spring Security checks the permission when the call comes through the bean's proxy, before
     * the try block runs.
     */
    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    public List<ItemDto> search(final String searchText, final int limit) throws GlobalSearchServiceException {
        try {
            return this.globalSearchProctectedItemService.searchByName(searchText, limit);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * The hypervisor detail read and the job id lookup run inside the same read-only transaction.
     */
    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    public ProtectedItemDetailResponse getDetail(final String vid, @N final Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            // The type information derived from the vid alone decides which hypervisor integration
            // builds the detail.
            final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
            final ProtectedItemDetailResponse response = this.integrationLocatorService
                    .getIntegrations(GlobalSearchHypervisorIntegration.class)
                    .get(typeInfo.getHvType())
                    .getProtectedItemDetail(vid);
            // The job ids are set after the hypervisor call because the response that call returns
            // is the object handed back to the caller. The ids come from jobs whose source is this
            // vid, separately from the hypervisor data.
            response.setJobIdsIncludeAlready(this.jobService.getJobIdsBySourceVid(vid));
            return response;
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
