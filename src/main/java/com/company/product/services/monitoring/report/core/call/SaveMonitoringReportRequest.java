/*
 * Collects what is needed to save one monitoring report: naming fields, an HvType and a
 * REPORT_TYPE, the objects and containers to cover, vids to exclude, mail settings, a schedule, a
 * group id, and a date range chosen by REPORT_DATE_TYPE. It extends AsyncSupportedRequest and adds
 * only plain fields, with getters and with setters that return this, so a caller can build it in
 * one chain. No setter validates or copies its argument. Arrays and DTOs are kept by reference,
 * and fields left unset stay null.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportObjectDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportScheduleDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport.REPORT_DATE_TYPE;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport.REPORT_TYPE;
import com.company.product.services.core.request.AsyncSupportedRequest;

import org.joda.time.DateTime;

/**
 * Request for Save Report (Monitoring) {@link MonitoringReport}
 *
 */
public class SaveMonitoringReportRequest extends AsyncSupportedRequest {
    private String vid;
    private String name;
    private String description;
    private HvType hvType;
    private REPORT_TYPE type;
    /**
     * The three array fields are stored and returned by reference. A caller that edits its array
     * after calling setObjects, setContainers or setExcludedVid changes what this request holds.
     */
    private MonitoringReportObjectDto[] objects;
    private MonitoringReportContainerDto[] containers;
    private String[] excludedVid;
    private String emailAddress;
    /**
     * A boxed Boolean with three states: null when never set, otherwise true or false. A reader
     * that unboxes it must handle null or it gets a NullPointerException.
     */
    private Boolean isSentMail;
    private MonitoringReportScheduleDto schedule;
    /**
     * A Long rather than a long, so an unset value is null instead of 0.
     */
    private Long groupId;
    /**
     * dateType and the fromDate/toDate pair are independent fields. Nothing here makes the range
     * required for any REPORT_DATE_TYPE, or checks that fromDate comes before toDate.
     */
    private REPORT_DATE_TYPE dateType;
    private DateTime fromDate;
    private DateTime toDate;

    public String getVid() {
        return vid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public HvType getHvType() {
        return hvType;
    }

    public REPORT_TYPE getType() {
        return type;
    }

    public MonitoringReportObjectDto[] getObjects() {
        return objects;
    }

    public MonitoringReportContainerDto[] getContainers() {
        return containers;
    }

    public String[] getExcludedVid() {
        return excludedVid;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public Boolean getIsSentMail() {
        return isSentMail;
    }

    public MonitoringReportScheduleDto getSchedule() {
        return schedule;
    }

    public Long getGroupId() {
        return groupId;
    }

    public REPORT_DATE_TYPE getDateType() {
        return dateType;
    }

    public DateTime getFromDate() {
        return fromDate;
    }

    public DateTime getToDate() {
        return toDate;
    }

    public SaveMonitoringReportRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public SaveMonitoringReportRequest setName(String name) {
        this.name = name;
        return this;
    }

    public SaveMonitoringReportRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public SaveMonitoringReportRequest setHvType(HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public SaveMonitoringReportRequest setType(REPORT_TYPE type) {
        this.type = type;
        return this;
    }

    public SaveMonitoringReportRequest setObjects(MonitoringReportObjectDto[] objects) {
        this.objects = objects;
        return this;
    }

    public SaveMonitoringReportRequest setContainers(MonitoringReportContainerDto[] containers) {
        this.containers = containers;
        return this;
    }

    public SaveMonitoringReportRequest setExcludedVid(String[] excludedVid) {
        this.excludedVid = excludedVid;
        return this;
    }

    public SaveMonitoringReportRequest setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    public SaveMonitoringReportRequest setIsSentMail(Boolean isSentMail) {
        this.isSentMail = isSentMail;
        return this;
    }

    public SaveMonitoringReportRequest setSchedule(MonitoringReportScheduleDto schedule) {
        this.schedule = schedule;
        return this;
    }

    public SaveMonitoringReportRequest setGroupId(Long groupId) {
        this.groupId = groupId;
        return this;
    }

    public SaveMonitoringReportRequest setDateType(REPORT_DATE_TYPE dateType) {
        this.dateType = dateType;
        return this;
    }

    /**
     * Joda DateTime is immutable, so keeping the reference is enough for the stored date to stay
     * unchanged. The setter does not compare it with toDate.
     */
    public SaveMonitoringReportRequest setFromDate(DateTime fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public SaveMonitoringReportRequest setToDate(DateTime toDate) {
        this.toDate = toDate;
        return this;
    }
}
