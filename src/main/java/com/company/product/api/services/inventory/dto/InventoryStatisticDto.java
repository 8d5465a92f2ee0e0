/*
 * Both counts are primitive longs, so a new instance reports zero for each until set.
 */
package com.company.product.api.services.inventory.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Number of discovery items, and of the failed discovery events (issues).
 */
@Getter
@Setter
@Accessors(chain = true)
public class InventoryStatisticDto {
    private long count;
    private long issuesCount;
}
