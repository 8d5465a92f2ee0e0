/*
 * Wraps a list of ids in a final field. The list is stored as given, not copied.
 */
package com.company.product.api.services.core.dto;

import java.util.List;

import lombok.Getter;

/**
 * Ids of the items found.
 */
@Getter
public class IdListResponse {
    private final List<Long> ids;

    public IdListResponse(List<Long> ids) {
        this.ids = ids;
    }
}
