/*
 * Holds one page of results and its total; the total can be changed later through a chained
 * setter, while the list reference is fixed at construction.
 */
package com.company.product.services.core.dao;

import java.util.Collections;
import java.util.List;

/**
 * One page of a list together with the number of all matching items (-1 when not counted).
 */
public class ListResult<T> {
    private int totalCount;
    private final List<T> list;

    public ListResult(int totalCount, List<T> list) {
        this.totalCount = totalCount;
        // A null list becomes an empty one, so callers can always iterate over the result.
        this.list = list == null ? Collections.emptyList() : list;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public ListResult<T> setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        return this;
    }

    public List<T> getList() {
        return list;
    }
}
