/*
 * Carries the inputs for listing discovery items: free-text search and a DataFilter. Setters
 * return this so calls can be chained.
 */
package com.company.product.services.inventory.mining.call;

import com.company.product.ui.api.filter.DataFilter;

public class GetDiscoveryItemListRequest {

    private String searchText;

    /**
     * The PostgreSQL list query reads sort, sortAsc, start and count from this without a null
     * check, so it must be set before listing.
     */
    private DataFilter filter;

    public String getSearchText() {
        return searchText;
    }

    public DataFilter getFilter() {
        return filter;
    }

    public GetDiscoveryItemListRequest setSearchText(String searchText) {
        this.searchText = searchText;
        return this;
    }

    public GetDiscoveryItemListRequest setFilter(DataFilter filter) {
        this.filter = filter;
        return this;
    }
}
