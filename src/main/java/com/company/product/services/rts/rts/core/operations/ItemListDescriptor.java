/*
 * Pairs one page of items with the total item count across all pages.
 */
package com.company.product.services.rts.rts.core.operations;

import java.util.List;

/**
 * One page of the items of an application database and the number of items there are in all.
 */
public class ItemListDescriptor<T> {

    private final List<T> items;
    private final int itemTotalCount;

    /**
     * The total is kept apart from the page and is never checked against items.size().
     */
    public ItemListDescriptor(List<T> items, int itemTotalCount) {
        this.items = items;
        this.itemTotalCount = itemTotalCount;
    }

    public List<T> getItems() {
        return items;
    }

    public int getItemTotalCount() {
        return itemTotalCount;
    }
}
