/*
 * A search result holding the matching file system objects. The hasMore flag goes to the
 * SearchResult base and records whether matches remain beyond these.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.virtualmount.call.SearchResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class FlrSearchResult extends SearchResult {
    private FlrFsObject[] objects;

    public FlrSearchResult(boolean hasMore, FlrFsObject[] objects) {
        super(hasMore);
        this.objects = objects;
    }
}
