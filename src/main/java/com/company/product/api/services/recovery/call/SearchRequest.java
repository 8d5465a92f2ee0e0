/*
 * A bean with chained setters that carries a filter from the UI filter package together with the
 * session and path.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.ui.api.filter.TypedDataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Searches below a path of a session; the filter's count caps the number of results.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SearchRequest {
    private String sessionUuid;
    private String path;
    private TypedDataFilter filter;
}
