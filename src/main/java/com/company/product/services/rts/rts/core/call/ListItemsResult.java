/*
 * Returns a list of item names or an error code. Unlike DatabaseInfoResult it has no failed flag,
 * so failure shows only as getError() being non-null, with items left null.
 */
package com.company.product.services.rts.rts.core.call;

import java.util.List;

public class ListItemsResult {

    private List<String> items;
    private ERROR error;

    /**
     * This enum is separate from DatabaseInfoResult.ERROR despite having the same constants, so a
     * value of one cannot be assigned to the other.
     */
    public enum ERROR {
        PERMISSIONS,
        STOPPED_INSTANCE
    }

    public ListItemsResult() {
    }

    public ListItemsResult(List<String> items) {
        this.items = items;
    }

    public ListItemsResult(ERROR error) {
        this.error = error;
    }

    public List<String> getItems() {
        return items;
    }

    public ListItemsResult setItems(List<String> items) {
        this.items = items;
        return this;
    }

    public ERROR getError() {
        return error;
    }

    public ListItemsResult setError(ERROR error) {
        this.error = error;
        return this;
    }
}
