/*
 * Immutable pair fixed in the constructor; Lombok adds only getters, so name and value never
 * change after creation.
 */
package com.company.product.api.hypervisors.backblaze.inventory.dto;

import lombok.Getter;

/**
 * One entry of a Backblaze B2 account or bucket list: the name shown and the id as text.
 */
@Getter
public class BackblazeSelectListItem {
    private final String name;
    private final String value;

    public BackblazeSelectListItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
