/*
 * Holds the tenant inventory tree as a raw Map, so the keys and the nested values are unchecked
 * and callers cast them themselves.
 */
package com.company.product.api.services.multitenancy.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.Map;

/**
 * Inventory assigned to a tenant, as a tree of nodes (vid, children, excludeVids).
 */
@Getter
@Setter
@Accessors(chain = true)
public class TenantInventoryDto {
    private Map nodes;
}
