/*
 * Carries a list request's criteria, sort name, sort direction and paging window. createEmpty
 * leaves every field at its default: null criteria and sort, start 0 and count 0, which means no
 * limit.
 */
package com.company.product.ui.api.filter;

import java.util.List;

/**
 * Criteria, sort and page of a list request from the UI. The sort names a filter constant, and a
 * count of 0 means no limit.
 */
public class DataFilter {
    private List<DataFilterCriterion> criteria;
    private String sort;
    /**
     * Boxed, so null means no direction was given, which is distinct from false.
     */
    private Boolean sortAsc;
    private int start;
    private int count;

    public static DataFilter createEmpty() {
        return new DataFilter();
    }

    /**
     * Sorted ascending by the given filter constant.
     */
    public static DataFilter createSortedBy(Enum<?> sort) {
        DataFilter filter = new DataFilter();
        // name() gives the constant's declared name, so a constant DATE is stored as "DATE".
        filter.sort = sort.name();
        filter.sortAsc = true;
        return filter;
    }

    public List<DataFilterCriterion> getCriteria() {
        return criteria;
    }

    public DataFilter setCriteria(List<DataFilterCriterion> criteria) {
        this.criteria = criteria;
        return this;
    }

    public String getSort() {
        return sort;
    }

    public Boolean getSortAsc() {
        return sortAsc;
    }

    public int getStart() {
        return start;
    }

    public int getCount() {
        return count;
    }
}
