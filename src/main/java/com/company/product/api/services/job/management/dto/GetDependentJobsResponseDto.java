/*
 * Answers a dependent job check with a single allAreBlocking flag and the inventory nodes that
 * block.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.services.inventory.model.InventoryNode;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetDependentJobsResponseDto {
    private boolean allAreBlocking;
    private InventoryNode[] blockingItems;
}
