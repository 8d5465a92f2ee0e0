/*
 * Carries one event row for a report: title, description, the time it was added as text, an alarm
 * flag and a schedule name. The constructor fills all five fields at once, and each setter returns
 * the same instance so changes can be chained.
 */
package com.company.product.services.reporting.core.dto;

public class EventDto
{

    private String title;
    private String description;
    private String added;
    /**
     * A boxed Boolean, so it can hold null as well as true or false, and callers reading it
     * through getIsAlarm must handle null.
     */
    private Boolean isAlarm;
    private String scheduleName;

    public EventDto(String title, String description, String added, Boolean isAlarm, String scheduleName)
    {
        this.title = title;
        this.description = description;
        this.added = added;
        this.isAlarm = isAlarm;
        this.scheduleName = scheduleName;
    }

    public EventDto setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public EventDto setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public EventDto setAdded(String added)
    {
        this.added = added;
        return this;
    }

    public EventDto setIsAlarm(Boolean isAlarm)
    {
        this.isAlarm = isAlarm;
        return this;
    }

    public EventDto setScheduleName(String scheduleName)
    {
        this.scheduleName = scheduleName;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getAdded()
    {
        return added;
    }

    public Boolean getIsAlarm()
    {
        return isAlarm;
    }

    public String getScheduleName()
    {
        return scheduleName;
    }
}
