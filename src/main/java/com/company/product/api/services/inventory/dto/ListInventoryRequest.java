/*
 * Holds the node vid, the type filters as Sets (so repeated type names collapse), the
 * selectedItems list and extra DataFilterCriterion filters. Every field is a reference that stays
 * null until its chained setter runs.
 */
package com.company.product.api.services.inventory.dto;

import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks for the objects right under a node, restricted to the included types (all when empty) and
 * without the excluded ones.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ListInventoryRequest {
    private String vid;
    private Set<String> includeTypes;
    private Set<String> excludeTypes;
    private List<String> selectedItems;
    private List<DataFilterCriterion> additionalFilters;
}
