/*
 * Generic wrapper. Neither constructor sets lastSessionTime, so only its setter does.
 */
package com.company.product.api.services.aptare.dto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A list handed to an outside data collector, with the number of its items and, for session
 * lists, the time the next request may start from.
 */
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class AptareListDto<T> {
    private List<T> items;
    private int total;
    private Long lastSessionTime;

    /**
     * Stores total exactly as given, so it can differ from items.size().
     */
    public AptareListDto(List<T> items, int total) {
        this.items = items;
        this.total = total;
    }

    public AptareListDto(List<T> items) {
        // Derives total from the list: three items give a total of 3. A null list throws
        // NullPointerException on the size() call.
        this(items, items.size());
    }
}
