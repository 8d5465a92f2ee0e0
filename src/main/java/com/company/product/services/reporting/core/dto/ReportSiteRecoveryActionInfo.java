/*
 * Describes one site recovery action in a job report: its name, state, start and finish times,
 * duration, and the items it acted on. Times and duration are plain strings, so the duration is
 * stored as given and is never computed from started and finished. ReportJobInfoDto holds a list
 * of these, and each setter returns this for chaining.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

public class ReportSiteRecoveryActionInfo
{

    private String name;
    private String state;
    private String started;
    private String finished;
    private String duration;
    /**
     * Child rows of type ReportSiteRecoveryActionItemInfo, null until setItems is called.
     */
    private List<ReportSiteRecoveryActionItemInfo> items;

    public ReportSiteRecoveryActionInfo setName(String name)
    {
        this.name = name;
        return this;
    }

    public ReportSiteRecoveryActionInfo setState(String state)
    {
        this.state = state;
        return this;
    }

    public ReportSiteRecoveryActionInfo setStarted(String started)
    {
        this.started = started;
        return this;
    }

    public ReportSiteRecoveryActionInfo setFinished(String finished)
    {
        this.finished = finished;
        return this;
    }

    public ReportSiteRecoveryActionInfo setDuration(String duration)
    {
        this.duration = duration;
        return this;
    }

    public ReportSiteRecoveryActionInfo setItems(List<ReportSiteRecoveryActionItemInfo> items)
    {
        this.items = items;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public String getState()
    {
        return state;
    }

    public String getStarted()
    {
        return started;
    }

    public String getFinished()
    {
        return finished;
    }

    public String getDuration()
    {
        return duration;
    }

    public List<ReportSiteRecoveryActionItemInfo> getItems()
    {
        return items;
    }
}
