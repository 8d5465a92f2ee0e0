/*
 * Result of checking whether an operation can go ahead, built through chained setters.
 */
package com.company.product.api.services.core.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether an operation on an item may proceed, and if not, the items that block it and the job
 * that owns the item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OperationCheckResponseDto {

    /**
     * An item named in the answer.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class ItemDto {
        private String vid;
        private String name;
    }

    /**
     * Primitive boolean, so false unless set.
     */
    private boolean canProceed;
    private ItemDto checkedItem;
    /**
     * Starts as an empty ArrayList, so getBlockingItems returns null only if a caller has set it
     * to null.
     */
    private List<ItemDto> blockingItems = new ArrayList<>();
    private ItemDto owningJob;
}
