/*
 * Holds a global search query: its text, the categories to search as a list of enum values, and a
 * DataFilter, with Lombok getters and chained setters.
 */
package com.company.product.api.services.globalsearch.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GlobalSearchResponse {
    private String searchRegExp;
    private List<GroupItemDto> groupItems;
}
