/*
 * Describes one item within a site recovery action. It has the same name, state, started, finished
 * and duration strings as ReportSiteRecoveryActionInfo but no children, so the tree stops at this
 * level. All fields are strings and start null, and the duration is stored as passed, not worked
 * out from the two times. Setters return this.
 */
package com.company.product.services.reporting.core.dto;

public class ReportSiteRecoveryActionItemInfo
{

    private String name;
    private String state;
    private String started;
    private String finished;
    private String duration;

    public ReportSiteRecoveryActionItemInfo setName(String name)
    {
        this.name = name;
        return this;
    }

    public ReportSiteRecoveryActionItemInfo setState(String state)
    {
        this.state = state;
        return this;
    }

    public ReportSiteRecoveryActionItemInfo setStarted(String started)
    {
        this.started = started;
        return this;
    }

    public ReportSiteRecoveryActionItemInfo setFinished(String finished)
    {
        this.finished = finished;
        return this;
    }

    public ReportSiteRecoveryActionItemInfo setDuration(String duration)
    {
        this.duration = duration;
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
}
