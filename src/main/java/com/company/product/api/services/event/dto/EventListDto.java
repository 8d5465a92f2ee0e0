/*
 * Generic page holder whose final fields are set only by the constructor. total is the full count,
 * so it can be larger than items.size().
 */
package com.company.product.api.services.event.dto;

import java.util.List;

import lombok.Getter;
import org.joda.time.DateTime;

/**
 * One page of a list with the number of all its items and the server's time.
 */
@Getter
public class EventListDto<T> {
    private final List<T> items;
    private final int total;
    private final DateTime serverTime;

    public EventListDto(List<T> items, int total, DateTime serverTime) {
        this.items = items;
        this.total = total;
        this.serverTime = serverTime;
    }
}
