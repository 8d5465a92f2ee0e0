/*
 * Wraps one boxed count in a final field, so it may hold null.
 */
package com.company.product.api.services.event.dto;

import lombok.Getter;

/**
 * The number of events matching a filter.
 */
@Getter
public class GetEventsCountResponse {
    private final Integer count;

    public GetEventsCountResponse(Integer count) {
        this.count = count;
    }
}
