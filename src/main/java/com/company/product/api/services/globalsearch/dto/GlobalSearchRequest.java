/*
 * Search request: the categories to filter by, a search pattern and a result cap.
 */
package com.company.product.api.services.globalsearch.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GlobalSearchRequest {
    private List<ApiConstants.GLOBAL_SEARCH_CATEGORY> filterCategories;
    private String searchRegExp;
    /**
     * Primitive int, so 0 unless set.
     */
    private int limit;
}
