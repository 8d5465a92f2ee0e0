/*
 * Carries a global search request: the categories to search, the search text and a data filter,
 * each null until set.
 */
package com.company.product.api.services.globalsearch.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GlobalSearchRequest2 {
    private List<ApiConstants.GLOBAL_SEARCH_CATEGORY> filterCategories;
    private String searchText;
    private DataFilter filter;
}
