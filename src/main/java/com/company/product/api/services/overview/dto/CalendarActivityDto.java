/*
 * One agenda entry: id, title, start and end date, whether it runs, and a boxed hasActualEndDate
 * that may be null.
 */
package com.company.product.api.services.overview.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class CalendarActivityDto {
    private long id;
    private String title;
    private DateTime startDate;
    private DateTime endDate;
    private Boolean hasActualEndDate;
    private boolean running;
}
