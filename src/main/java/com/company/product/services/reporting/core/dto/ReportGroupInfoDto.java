/*
 * Gathers everything a group level report needs in one mutable object: header, run status, job
 * count, processed counts as text, free form main properties, and lists of jobs, storages, events
 * and VM statistics. Per-job detail sits in jobProps, a map from a Long key to lists of
 * ReportJobInfoDto, while jobGeneralProps holds lighter ReportJobGeneralInfoDto entries. Every
 * setter stores what it is given and returns this, so a builder can fill the fields in any order.
 * Lists and maps are kept by reference, not copied.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;
import java.util.Map;

public class ReportGroupInfoDto
{

    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String lastRunStatus;
    /**
     * Boxed, so an unset count is null. It is stored on its own and is not derived from the size
     * of jobProps or jobGeneralProps.
     */
    private Integer jobCount;
    private HeaderInfoDto headerInfo;
    /**
     * Kept as preformatted strings rather than numbers, so no arithmetic is done on them here.
     */
    private String processedVms;
    private String processedVmTemplates;
    private String jobObjectType;
    /**
     * Keys and values are untyped, so the shape of this map is set entirely by whoever fills it.
     */
    private Map<Object, Object> mainProps;
    private Map<Long, List<ReportJobInfoDto>> jobProps;
    private List<ReportJobGeneralInfoDto> jobGeneralProps;
    /**
     * List checks such as contains or indexOf use ReportStorageInfoDto.equals, which treats two
     * entries as the same when their job uuids match or their job names match.
     */
    private List<ReportStorageInfoDto> storages;
    private List<EventDto> events;
    private List<ReportVmStatsInfoDto> vmStats;
    private List<ReportVmStatsInfoDto> vmTemplateStats;

    public ReportGroupInfoDto setId(long id)
    {
        this.id = id;
        return this;
    }

    public ReportGroupInfoDto setLastRunStatus(String lastRunStatus)
    {
        this.lastRunStatus = lastRunStatus;
        return this;
    }

    public ReportGroupInfoDto setJobCount(Integer jobCount)
    {
        this.jobCount = jobCount;
        return this;
    }

    public ReportGroupInfoDto setHeaderInfo(HeaderInfoDto headerInfo)
    {
        this.headerInfo = headerInfo;
        return this;
    }

    public ReportGroupInfoDto setProcessedVms(String processedVms)
    {
        this.processedVms = processedVms;
        return this;
    }

    public ReportGroupInfoDto setProcessedVmTemplates(String processedVmTemplates)
    {
        this.processedVmTemplates = processedVmTemplates;
        return this;
    }

    public ReportGroupInfoDto setJobObjectType(String jobObjectType)
    {
        this.jobObjectType = jobObjectType;
        return this;
    }

    public ReportGroupInfoDto setMainProps(Map<Object, Object> mainProps)
    {
        this.mainProps = mainProps;
        return this;
    }

    public ReportGroupInfoDto setJobProps(Map<Long, List<ReportJobInfoDto>> jobProps)
    {
        this.jobProps = jobProps;
        return this;
    }

    public ReportGroupInfoDto setJobGeneralProps(List<ReportJobGeneralInfoDto> jobGeneralProps)
    {
        this.jobGeneralProps = jobGeneralProps;
        return this;
    }

    public ReportGroupInfoDto setStorages(List<ReportStorageInfoDto> storages)
    {
        this.storages = storages;
        return this;
    }

    public ReportGroupInfoDto setEvents(List<EventDto> events)
    {
        this.events = events;
        return this;
    }

    public ReportGroupInfoDto setVmStats(List<ReportVmStatsInfoDto> vmStats)
    {
        this.vmStats = vmStats;
        return this;
    }

    public ReportGroupInfoDto setVmTemplateStats(List<ReportVmStatsInfoDto> vmTemplateStats)
    {
        this.vmTemplateStats = vmTemplateStats;
        return this;
    }

    public long getId()
    {
        return id;
    }

    public String getLastRunStatus()
    {
        return lastRunStatus;
    }

    public Integer getJobCount()
    {
        return jobCount;
    }

    public HeaderInfoDto getHeaderInfo()
    {
        return headerInfo;
    }

    public String getProcessedVms()
    {
        return processedVms;
    }

    public String getProcessedVmTemplates()
    {
        return processedVmTemplates;
    }

    public String getJobObjectType()
    {
        return jobObjectType;
    }

    public Map<Object, Object> getMainProps()
    {
        return mainProps;
    }

    public Map<Long, List<ReportJobInfoDto>> getJobProps()
    {
        return jobProps;
    }

    public List<ReportJobGeneralInfoDto> getJobGeneralProps()
    {
        return jobGeneralProps;
    }

    public List<ReportStorageInfoDto> getStorages()
    {
        return storages;
    }

    public List<EventDto> getEvents()
    {
        return events;
    }

    public List<ReportVmStatsInfoDto> getVmStats()
    {
        return vmStats;
    }

    public List<ReportVmStatsInfoDto> getVmTemplateStats()
    {
        return vmTemplateStats;
    }
}
