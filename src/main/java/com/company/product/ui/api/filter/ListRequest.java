/*
 * Holds the optional filter of a UI list request; setFilter returns the request itself so calls
 * can be chained.
 */
package com.company.product.ui.api.filter;

/**
 * A list request from the UI; without a filter the list has its default order and no limit.
 */
public class ListRequest {
    private DataFilter filter;

    public DataFilter getFilter() {
        return filter;
    }

    public ListRequest setFilter(DataFilter filter) {
        this.filter = filter;
        return this;
    }
}
