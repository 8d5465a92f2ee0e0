/*
 * Carries the inputs for a recovery point size report: the client time zone, the output type, a
 * numeric id together with a resource type, and start and finish dates. Each setter stores its
 * argument and returns this so calls can be chained. No field is checked or defaulted, so anything
 * unset stays null.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.reporting.core.ReportingConstants;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CreateRecoveryPointSizeReportRequest {
    private DateTimeZone clientZone;
    private ReportingConstants.OUTPUT_TYPE outputType;
    /**
     * The id is a boxed Long, so it is null until setId is called.
     */
    private Long id;
    private ResourceConstants.TYPE type;
    /**
     * Nothing here orders startDate against finishDate, so the caller must supply them in order.
     */
    private DateTime startDate;
    private DateTime finishDate;

    public ReportingConstants.OUTPUT_TYPE getOutputType() {
        return outputType;
    }

    public CreateRecoveryPointSizeReportRequest setOutputType(ReportingConstants.OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }

    public Long getId() {
        return id;
    }

    public CreateRecoveryPointSizeReportRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public ResourceConstants.TYPE getType() {
        return type;
    }

    public CreateRecoveryPointSizeReportRequest setType(ResourceConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public CreateRecoveryPointSizeReportRequest setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getFinishDate() {
        return finishDate;
    }

    public CreateRecoveryPointSizeReportRequest setFinishDate(DateTime finishDate) {
        this.finishDate = finishDate;
        return this;
    }

    public DateTimeZone getClientZone() {
        return this.clientZone;
    }

    public CreateRecoveryPointSizeReportRequest setClientZone(DateTimeZone clientZone) {
        this.clientZone = clientZone;
        return this;
    }

    /**
     * Prints every field, including both period bounds, which Joda DateTime renders in ISO-8601
     * form with the zone offset.
     */
    @Override
    public String toString() {
        return "CreateRecoveryPointSizeReportRequest{" +
                "clientZone=" + clientZone +
                ", outputType=" + outputType +
                ", id=" + id +
                ", type=" + type +
                ", startDate=" + startDate +
                ", finishDate=" + finishDate +
                '}';
    }
}
