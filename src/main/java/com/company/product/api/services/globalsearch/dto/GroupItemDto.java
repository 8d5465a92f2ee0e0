/*
 * Returns global search results as per-category GroupItemDto groups plus a searchRegExp string,
 * both set through chained setters.
 */
package com.company.product.api.services.globalsearch.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The objects the global search found in one category.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class GroupItemDto {
    private ApiConstants.GLOBAL_SEARCH_CATEGORY category;
    private String name;
    private List<ItemDto> items;
}
