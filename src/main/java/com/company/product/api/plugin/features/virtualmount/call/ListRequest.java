/*
 * The list request of a virtual mount session, typed apart from the item-restore list request it
 * extends.
 */
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;

public class ListRequest extends com.company.product.api.plugin.features.itemrestore.call.ListRequest {

    /**
     * Passes every argument unchanged to the item-restore constructor and adds no state.
     */
    public ListRequest(String path, Integer start, Integer count, FILTER filter, ItemProgressListener progressListener) {
        super(path, start, count, filter, progressListener);
    }
}
