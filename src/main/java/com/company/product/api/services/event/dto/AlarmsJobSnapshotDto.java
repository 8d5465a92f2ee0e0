/*
 * Alarm page plus its counts, built with chained setters.
 */
package com.company.product.api.services.event.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One page of the alarms of an item with their total and their numbers by severity.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AlarmsJobSnapshotDto {
    /**
     * Starts empty, so it is null only if set to null.
     */
    private List<EventDto> items = new ArrayList<>();
    /**
     * An int, while the counts for each severity are longs.
     */
    private int total;
    private long error;
    private long warning;
    private long info;
}
