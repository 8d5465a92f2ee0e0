/*
 * Gathers what is needed to ask for one monitoring report to be built: the report identifier, the
 * client's DateTimeZone, an OUTPUT_TYPE, an HvType and up to three numbered date slots. Each slot
 * is a MONITORING_DATE_FILTER paired with a from and a to DateTime. The slots are kept in separate
 * fields rather than a collection, so slots 1, 2 and 3 are each read and written through their own
 * accessors. Setters return this for chaining and perform no checks, and unset fields stay null.
 * The class does not relate the slots to each other or the zone to the dates.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.MONITORING_DATE_FILTER;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CreateMonitoringReportRequest {
    private String reportVid;
    /**
     * Stored as given. Nothing in this class converts the six DateTime fields into this zone.
     */
    private DateTimeZone clientZone;
    private OUTPUT_TYPE outputType;
    private HvType hvType;

    /**
     * First date slot. All three slots share one shape, so a fourth slot would need a new trio of
     * fields plus six accessors in the same pattern.
     */
    private MONITORING_DATE_FILTER filter1;
    private DateTime fromDate1;
    private DateTime toDate1;

    private MONITORING_DATE_FILTER filter2;
    private DateTime fromDate2;
    private DateTime toDate2;

    private MONITORING_DATE_FILTER filter3;
    private DateTime fromDate3;
    private DateTime toDate3;

    public String getReportVid() {
        return reportVid;
    }

    public DateTimeZone getClientZone() {
        return clientZone;
    }

    public OUTPUT_TYPE getOutputType() {
        return outputType;
    }

    public HvType getHvType() {
        return hvType;
    }

    public MONITORING_DATE_FILTER getFilter1() {
        return filter1;
    }

    public DateTime getFromDate1() {
        return fromDate1;
    }

    public DateTime getToDate1() {
        return toDate1;
    }

    public MONITORING_DATE_FILTER getFilter2() {
        return filter2;
    }

    public DateTime getFromDate2() {
        return fromDate2;
    }

    public DateTime getToDate2() {
        return toDate2;
    }

    public MONITORING_DATE_FILTER getFilter3() {
        return filter3;
    }

    public DateTime getFromDate3() {
        return fromDate3;
    }

    public DateTime getToDate3() {
        return toDate3;
    }

    public CreateMonitoringReportRequest setReportVid(String reportVid) {
        this.reportVid = reportVid;
        return this;
    }

    public CreateMonitoringReportRequest setClientZone(DateTimeZone clientZone) {
        this.clientZone = clientZone;
        return this;
    }

    public CreateMonitoringReportRequest setOutputType(OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }

    public CreateMonitoringReportRequest setHvType(HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public CreateMonitoringReportRequest setFilter1(MONITORING_DATE_FILTER filter1) {
        this.filter1 = filter1;
        return this;
    }

    /**
     * Joda DateTime values are immutable, so keeping the caller's reference shares no mutable
     * state. The class does not check that fromDate1 comes before toDate1.
     */
    public CreateMonitoringReportRequest setFromDate1(DateTime fromDate1) {
        this.fromDate1 = fromDate1;
        return this;
    }

    public CreateMonitoringReportRequest setToDate1(DateTime toDate1) {
        this.toDate1 = toDate1;
        return this;
    }

    public CreateMonitoringReportRequest setFilter2(MONITORING_DATE_FILTER filter2) {
        this.filter2 = filter2;
        return this;
    }

    public CreateMonitoringReportRequest setFromDate2(DateTime fromDate2) {
        this.fromDate2 = fromDate2;
        return this;
    }

    public CreateMonitoringReportRequest setToDate2(DateTime toDate2) {
        this.toDate2 = toDate2;
        return this;
    }

    public CreateMonitoringReportRequest setFilter3(MONITORING_DATE_FILTER filter3) {
        this.filter3 = filter3;
        return this;
    }

    public CreateMonitoringReportRequest setFromDate3(DateTime fromDate3) {
        this.fromDate3 = fromDate3;
        return this;
    }

    public CreateMonitoringReportRequest setToDate3(DateTime toDate3) {
        this.toDate3 = toDate3;
        return this;
    }
}
