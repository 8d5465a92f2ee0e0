/*
 * Event list query built with chained setters.
 */
package com.company.product.api.services.event.dto;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The events to list: a filter, whether it comes from the search box (which can ask for events of
 * deleted users) and whether all matches are counted.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetEventsRequest {
    private DataFilter filter;
    private boolean searchByFilter;
    /**
     * Both flags are primitives and false unless set. With loadTotalCount false, the total is not
     * asked for.
     */
    private boolean loadTotalCount;
}
