/*
 * Calendar entry built through chained setters. type says what kind of run the entry is and
 * colorId gives its state.
 */
package com.company.product.api.services.calendar.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * One event in the calendar: a run that happened, runs or is planned.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CalendarEventDto {
    /**
     * The repository maintenance DTOs in the backup package reuse this enum for their event type.
     */
    public enum TYPE {
        JOB,
        AUTO_UPDATE,
        SELF_BACKUP,
        BR_SELF_HEAL,
        BR_SPACE_RECLAIM,
        BR_BACKUP_VERIFICATION
    }

    public enum COLOR_ID {
        ENABLED,
        DISABLED,
        SUCCEEDED,
        FAILED,
        STOPPED,
        RUNNING
    }

    private int id;
    private String title;
    private DateTime startDate;
    private DateTime endDate;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    private Boolean hasActualEndDate;
    private COLOR_ID colorId;
    private String targetVid;
    private String targetSubVid;
    private TYPE type;
}
