/*
 * Contract for a source of discovery items. The caller counts the matches for a request, then
 * fetches one page, passing that count in so the fetch can clamp its upper row bound.
 */
package com.company.product.services.inventory.mining.integration;

import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;

import java.util.List;

public interface InventoryMiningIntegration {

    List<DiscoveryItemMiningDto> getDiscoveryItems(GetDiscoveryItemListRequest request, long totalCount);

    long countDiscoveryItems(GetDiscoveryItemListRequest request);

}
