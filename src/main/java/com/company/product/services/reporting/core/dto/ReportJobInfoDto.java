/*
 * Carries the full data for one job's report: identity, header, main properties, per VM and per VM
 * template rows, site recovery actions, storages, events and the job type. VMs and VM templates
 * are kept in parallel fields of the same shape (a list of ReportVmInfoDto, a processed count
 * string and a property map), so code that handles one kind can handle the other.
 * ReportGroupInfoDto groups these under its jobProps map. Setters assign directly and return this,
 * and collections are stored by reference.
 */
package com.company.product.services.reporting.core.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;
import java.util.Map;

public class ReportJobInfoDto
{

    /**
     * Primitive, so an id that was never set reads back as 0.
     */
    private long id;
    private String uuid;
    private String jobName;
    private HeaderInfoDto headerInfo;
    private Map<Object, Object> mainProps;
    /**
     * Holds VM rows only. Template rows go to vmTemplateProps, and nothing here moves entries
     * between the two.
     */
    private List<ReportVmInfoDto> vmProps;
    private List<ReportVmInfoDto> vmTemplateProps;
    /**
     * Each action carries its own list of items, giving a two-level tree of
     * ReportSiteRecoveryActionInfo and ReportSiteRecoveryActionItemInfo.
     */
    private List<ReportSiteRecoveryActionInfo> actionProps;
    /**
     * Preformatted text, like the matching field in ReportGroupInfoDto; no count is computed from
     * vmProps.
     */
    private String processedVms;
    private String processedVmTemplates;
    private List<ReportStorageInfoDto> storages;
    private List<EventDto> events;
    /**
     * Enum from ApiConstants, null until setJobType is called.
     */
    private ApiConstants.JOB_TYPE jobType;
    /**
     * Untyped map kept separate from mainProps; its keys and values are whatever the caller put
     * in.
     */
    private Map<Object, Object> vmInfoProps;
    private Map<Object, Object> vmTemplateInfoProps;

    public ReportJobInfoDto setId(long id)
    {
        this.id = id;
        return this;
    }

    public ReportJobInfoDto setUuid(String uuid)
    {
        this.uuid = uuid;
        return this;
    }

    public ReportJobInfoDto setJobName(String jobName)
    {
        this.jobName = jobName;
        return this;
    }

    /**
     * The header object is stored by reference, so a HeaderInfoDto shared between jobs shows the
     * same changes in each.
     */
    public ReportJobInfoDto setHeaderInfo(HeaderInfoDto headerInfo)
    {
        this.headerInfo = headerInfo;
        return this;
    }

    public ReportJobInfoDto setMainProps(Map<Object, Object> mainProps)
    {
        this.mainProps = mainProps;
        return this;
    }

    public ReportJobInfoDto setVmProps(List<ReportVmInfoDto> vmProps)
    {
        this.vmProps = vmProps;
        return this;
    }

    public ReportJobInfoDto setVmTemplateProps(List<ReportVmInfoDto> vmTemplateProps)
    {
        this.vmTemplateProps = vmTemplateProps;
        return this;
    }

    public ReportJobInfoDto setActionProps(List<ReportSiteRecoveryActionInfo> actionProps)
    {
        this.actionProps = actionProps;
        return this;
    }

    public ReportJobInfoDto setProcessedVms(String processedVms)
    {
        this.processedVms = processedVms;
        return this;
    }

    public ReportJobInfoDto setProcessedVmTemplates(String processedVmTemplates)
    {
        this.processedVmTemplates = processedVmTemplates;
        return this;
    }

    public ReportJobInfoDto setStorages(List<ReportStorageInfoDto> storages)
    {
        this.storages = storages;
        return this;
    }

    public ReportJobInfoDto setEvents(List<EventDto> events)
    {
        this.events = events;
        return this;
    }

    public ReportJobInfoDto setJobType(ApiConstants.JOB_TYPE jobType)
    {
        this.jobType = jobType;
        return this;
    }

    public ReportJobInfoDto setVmInfoProps(Map<Object, Object> vmInfoProps)
    {
        this.vmInfoProps = vmInfoProps;
        return this;
    }

    public ReportJobInfoDto setVmTemplateInfoProps(Map<Object, Object> vmTemplateInfoProps)
    {
        this.vmTemplateInfoProps = vmTemplateInfoProps;
        return this;
    }

    public long getId()
    {
        return id;
    }

    public String getUuid()
    {
        return uuid;
    }

    public String getJobName()
    {
        return jobName;
    }

    public HeaderInfoDto getHeaderInfo()
    {
        return headerInfo;
    }

    public Map<Object, Object> getMainProps()
    {
        return mainProps;
    }

    public List<ReportVmInfoDto> getVmProps()
    {
        return vmProps;
    }

    public List<ReportVmInfoDto> getVmTemplateProps()
    {
        return vmTemplateProps;
    }

    public List<ReportSiteRecoveryActionInfo> getActionProps()
    {
        return actionProps;
    }

    public String getProcessedVms()
    {
        return processedVms;
    }

    public String getProcessedVmTemplates()
    {
        return processedVmTemplates;
    }

    public List<ReportStorageInfoDto> getStorages()
    {
        return storages;
    }

    public List<EventDto> getEvents()
    {
        return events;
    }

    public ApiConstants.JOB_TYPE getJobType()
    {
        return jobType;
    }

    public Map<Object, Object> getVmInfoProps()
    {
        return vmInfoProps;
    }

    public Map<Object, Object> getVmTemplateInfoProps()
    {
        return vmTemplateInfoProps;
    }
}
