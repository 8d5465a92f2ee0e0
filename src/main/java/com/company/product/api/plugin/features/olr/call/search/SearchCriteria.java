/*
 * Groups an array of SearchCriterion objects under one combining MODE; the class holds no
 * evaluation logic, and both fields are stored as given and may be null.
 */
package com.company.product.api.plugin.features.olr.call.search;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Criteria that must all match (conjunction), or any of which must match (disjunction).
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class SearchCriteria {
    private SearchCriterion[] criteria;
    private MODE mode;

    public SearchCriteria(SearchCriterion[] criteria, MODE mode) {
        this.criteria = criteria;
        this.mode = mode;
    }

    public enum MODE {
        CONJUNCTION,
        DISJUNCTION
    }
}
