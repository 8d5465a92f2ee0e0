/*
 * Pairs the found objects with the hasMore flag, which is handed to the SearchResult superclass.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.virtualmount.call.SearchResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class OlrSearchResult extends SearchResult {
    /**
     * Stored as given, so a null array passed to the constructor stays null.
     */
    private ApplicationItem[] objects;

    public OlrSearchResult(boolean hasMore, ApplicationItem[] objects) {
        super(hasMore);
        this.objects = objects;
    }
}
