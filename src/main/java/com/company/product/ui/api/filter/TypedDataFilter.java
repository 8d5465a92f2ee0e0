/*
 * Carries search criteria grouped by item type name together with a result count; only the count
 * has a setter, and the criteria are only read in this class.
 */
package com.company.product.ui.api.filter;

import java.util.List;
import java.util.Map;

/**
 * Search criteria by item type, with the most results wanted.
 */
public class TypedDataFilter {
    private Map<String, List<DataFilterCriterion>> criteria;
    private int count;

    public Map<String, List<DataFilterCriterion>> getCriteria() {
        return criteria;
    }

    public int getCount() {
        return count;
    }

    public TypedDataFilter setCount(int count) {
        this.count = count;
        return this;
    }

    @Override
    public String toString() {
        // String concatenation prints the map through its own toString, so a null map shows as
        // "criteria=null".
        return "criteria=" + criteria + ", count=" + count;
    }
}
