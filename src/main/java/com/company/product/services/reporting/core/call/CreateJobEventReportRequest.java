/*
 * Holds the inputs for a job event report: a job identifier string, an event id, the client's time
 * zone and the output type. Setters return this for chaining, and nothing is validated, so unset
 * fields stay null.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.ReportingConstants;

import org.joda.time.DateTimeZone;

public class CreateJobEventReportRequest {
    private String jobVid;
    private Long eventId;
    private DateTimeZone clientZone;
    private ReportingConstants.OUTPUT_TYPE outputType;

    public String getJobVid() {
        return this.jobVid;
    }

    public CreateJobEventReportRequest setJobVid(String jobVid) {
        this.jobVid = jobVid;
        return this;
    }

    public Long getEventId() {
        return this.eventId;
    }

    public CreateJobEventReportRequest setEventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public DateTimeZone getClientZone() {
        return this.clientZone;
    }

    public CreateJobEventReportRequest setClientZone(DateTimeZone clientZone) {
        this.clientZone = clientZone;
        return this;
    }

    public ReportingConstants.OUTPUT_TYPE getOutputType() {
        return this.outputType;
    }

    public CreateJobEventReportRequest setOutputType(ReportingConstants.OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }

    /**
     * Prints the time zone and output type but not the job identifier or event id, so two requests
     * for different events produce the same text.
     */
    @Override
    public String toString() {
        return "CreateJobEventReportRequest{" +
                "clientZone=" + clientZone +
                ", outputType=" + outputType +
                '}';
    }
}
