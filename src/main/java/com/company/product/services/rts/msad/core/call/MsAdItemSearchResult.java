/*
 * Search result page: the hasMore flag goes to SearchResult, and this class keeps the array of
 * restorable items, returning the same array it was given.
 */
package com.company.product.services.rts.msad.core.call;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.virtualmount.call.SearchResult;

public class MsAdItemSearchResult extends SearchResult {
    private RestorableItem[] objects;

    public MsAdItemSearchResult(boolean hasMore, RestorableItem[] objects) {
        super(hasMore);
        this.objects = objects;
    }

    public RestorableItem[] getObjects() {
        return objects;
    }
}
