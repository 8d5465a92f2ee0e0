/*
 * Holds the inputs every search call shares. Concrete subclasses pass them through the protected
 * constructor, and the listener is excluded from toString.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Finds items below a path; at most limit items are returned. The listener receives the number
 * found so far and the progress.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class SearchRequest extends Request {
    private String path;
    /**
     * A primitive int, so it can never be null and every caller of the constructor must supply a
     * value.
     */
    private int limit;
    @ToString.Exclude
    private ItemProgressListener progressListener;

    protected SearchRequest(String path, int limit, ItemProgressListener progressListener) {
        this.path = path;
        this.limit = limit;
        this.progressListener = progressListener;
    }
}
