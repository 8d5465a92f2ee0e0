/*
 * Abstract base for single search criteria that fixes the comparison mode at construction, with
 * LIKE as the only mode defined.
 */
package com.company.product.api.plugin.features.olr.call.search;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class SearchCriterion {
    private MODE mode;

    protected SearchCriterion(MODE mode) {
        this.mode = mode;
    }

    public enum MODE {
        LIKE
    }
}
