/*
 * Serves the replica category of global search. Searches go through GlobalSearchReplicaService,
 * and the detail view is fetched from the hypervisor integration chosen by the type derived from
 * the vid. Both methods require the view inventory permission and rewrap any failure as
 * GlobalSearchServiceException. No job ids are added to the replica detail, in contrast to the
 * protected item detail.
 */
package com.company.product.services.globalsearch.facade.integration.replica;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.dto.Pair;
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
public class GlobalSearchReplicaIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GlobalSearchReplicaService globalSearchReplicaService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    public List<ItemDto> search(final String searchText, final int limit) throws GlobalSearchServiceException {
        try {
            return this.globalSearchReplicaService.searchByName(searchText, limit);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * The read-only transaction covers the hypervisor's replica detail read.
     */
    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    public ReplicaDetailResponse getDetail(final String vid, @N final Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            // The vid is read twice. The type info picks the hypervisor integration, and fromVid
            // splits the vid into a pair whose second part is what getReplicaDetail receives.
            final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
            final Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            // The hypervisor's response is returned untouched. Neither a missing integration nor a
            // failed read is handled on its own; any Throwable ends in the catch below.
            return this.integrationLocatorService
                    .getIntegrations(GlobalSearchHypervisorIntegration.class)
                    .get(typeInfo.getHvType())
                    .getReplicaDetail(pair.getTwo());
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

}
