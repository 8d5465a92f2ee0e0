/*
 * Pairs one page of discovery-item rows with a total count. Setters return this so both can be
 * filled in one chained expression.
 */
package com.company.product.services.inventory.mining.call;

import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;

import java.util.List;

public class GetDiscoveryItemListResponse {

    private List<DiscoveryItemMiningDto> list;
    /**
     * Stored apart from list, so it can differ from the list's size, e.g. a page of 10 rows out of
     * 250 matches.
     */
    private long total;

    public List<DiscoveryItemMiningDto> getList() {
        return list;
    }

    public long getTotal() {
        return total;
    }

    public GetDiscoveryItemListResponse setList(List<DiscoveryItemMiningDto> list) {
        this.list = list;
        return this;
    }

    public GetDiscoveryItemListResponse setTotal(long total) {
        this.total = total;
        return this;
    }
}
