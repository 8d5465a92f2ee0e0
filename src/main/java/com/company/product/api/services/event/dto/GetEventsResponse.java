/*
 * Same shape as EventListDto but fixed to EventDto items. Its three final fields are set only by
 * the constructor and are exposed through getters.
 */
package com.company.product.api.services.event.dto;

import java.util.List;

import lombok.Getter;
import org.joda.time.DateTime;

/**
 * One page of events, the number of all matching events and the server's time.
 */
@Getter
public class GetEventsResponse {
    private final List<EventDto> items;
    private final int total;
    private final DateTime serverTime;

    public GetEventsResponse(List<EventDto> items, int total, DateTime serverTime) {
        this.items = items;
        this.total = total;
        this.serverTime = serverTime;
    }
}
