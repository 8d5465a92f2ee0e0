/*
 * Carries a set of application items together with a total count, which the two-argument
 * constructor lets a caller set apart from the array length.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class OlrListResult extends Result {
    private ApplicationItem[] items;
    private int total;

    public OlrListResult(ApplicationItem[] items) {
        // The total defaults to the array length, or to 0 for a null array, so a result built from
        // three items reports a total of 3.
        this(items, items == null ? 0 : items.length);
    }

    public OlrListResult(ApplicationItem[] items, int total) {
        this.items = items;
        this.total = total;
    }
}
