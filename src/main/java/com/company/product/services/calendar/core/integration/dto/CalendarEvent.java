/*
 * Mutable calendar event record whose setters return the same instance so they can be chained.
 * CalendarFacade copies every field of it into a CalendarEventDto, converting the two enums to the
 * DTO's own enum types.
 */
package com.company.product.services.calendar.core.integration.dto;

import org.joda.time.DateTime;

public class CalendarEvent {

    /**
     * Kind of event; the facade maps it to CalendarEventDto.TYPE through
     * DtoHelperService.convertTo.
     */
    public static enum TYPE {
        JOB,
        AUTO_UPDATE,
        SELF_BACKUP,
        BR_SELF_HEAL,
        BR_SPACE_RECLAIM,
        BR_BACKUP_VERIFICATION
    }

    /**
     * Status used for colouring; mapped to CalendarEventDto.COLOR_ID the same way as TYPE.
     */
    public static enum COLOR_ID {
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
     * Boxed Boolean, so it can be null as well as true or false; the facade copies it to the DTO
     * unchanged.
     */
    private Boolean hasActualEndDate;

    private COLOR_ID colorId;

    /**
     * Compared by the facade with the current target item's vid; an untitled event whose vid is
     * null or equal to it gets that item's name as title.
     */
    private String targetVid;

    private String targetSubVid;

    private TYPE type;

    // =================================== setters/getters ===================================

    public int getId() {
        return id;
    }

    public CalendarEvent setId(int id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public CalendarEvent setTitle(String title) {
        this.title = title;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public CalendarEvent setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public CalendarEvent setEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    public Boolean getHasActualEndDate() {
        return hasActualEndDate;
    }

    public CalendarEvent setHasActualEndDate(Boolean hasActualEndDate) {
        this.hasActualEndDate = hasActualEndDate;
        return this;
    }

    public COLOR_ID getColorId() {
        return colorId;
    }

    public CalendarEvent setColorId(COLOR_ID colorId) {
        this.colorId = colorId;
        return this;
    }

    public String getTargetVid() {
        return targetVid;
    }

    public CalendarEvent setTargetVid(String targetVid) {
        this.targetVid = targetVid;
        return this;
    }

    public String getTargetSubVid() {
        return targetSubVid;
    }

    public CalendarEvent setTargetSubVid(String targetSubVid) {
        this.targetSubVid = targetSubVid;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public CalendarEvent setType(TYPE type) {
        this.type = type;
        return this;
    }
}
