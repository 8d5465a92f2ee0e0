/*
 * Holds a single attribute and value pair, a case flag, and a mode passed up to SearchCriterion;
 * the class only carries this data and performs no matching itself.
 */
package com.company.product.api.plugin.features.olr.call.search;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Compares one attribute of an item with a value.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class BasicCriterion extends SearchCriterion {
    private boolean caseInsensitive;
    private String attribute;
    private String value;

    public BasicCriterion(MODE mode, boolean caseInsensitive, String attribute, String value) {
        super(mode);
        this.caseInsensitive = caseInsensitive;
        this.attribute = attribute;
        this.value = value;
    }
}
