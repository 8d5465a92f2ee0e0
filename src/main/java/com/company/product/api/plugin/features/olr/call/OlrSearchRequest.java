/*
 * Extends the inherited path, limit and progress-listener search request with a map of criteria,
 * passing the first three arguments straight to the SearchRequest constructor.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.features.olr.call.search.SearchCriteria;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Finds items below a path. The criteria are keyed by the name of the item class they apply to.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class OlrSearchRequest extends SearchRequest {
    /**
     * The map is stored by reference, so later changes the caller makes to it show through this
     * request, and a class name with no entry has no criteria.
     */
    private Map<String, SearchCriteria> criteria;

    public OlrSearchRequest(String path, int limit, ItemProgressListener progressListener, Map<String, SearchCriteria> criteria) {
        super(path, limit, progressListener);
        this.criteria = criteria;
    }
}
