/*
 * Base of paged search results: it adds one flag to Result telling whether more matches remain.
 */
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class SearchResult extends Result {
    private boolean hasMore;

    /**
     * Protected, so only subclasses set the flag at construction; the setter can change it later.
     */
    protected SearchResult(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
