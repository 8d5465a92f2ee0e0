/*
 * Pairs one page of list items with the item count of the whole list; a caller passes that count
 * separately when the page is only part of the list.
 */
package com.company.product.ui.api.filter;

import java.util.List;

/**
 * One page of a list, with the number of items of the whole list.
 */
public class ListResponse<T> {
    private List<T> data;
    private int total;

    /**
     * The whole list.
     */
    public ListResponse(List<T> data) {
        // Passing only the list makes the total its size, e.g. three items give a total of 3; a
        // null list throws NullPointerException here.
        this(data, data.size());
    }

    public ListResponse(List<T> data, int total) {
        this.data = data;
        this.total = total;
    }

    public List<T> getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }
}
