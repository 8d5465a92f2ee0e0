/*
 * Holds the client time zone and output type for a protection coverage report. Setters return this
 * for chaining, and toString prints both fields, so two requests with the same zone and output
 * type print identically.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.ReportingConstants;

import org.joda.time.DateTimeZone;

public class CreateProtectionCoverageReportRequest {

    /**
     * Left null unless setClientZone is called, because no default is applied here.
     */
    private DateTimeZone clientZone;

    private ReportingConstants.OUTPUT_TYPE outputType;

    public DateTimeZone getClientZone() {
        return this.clientZone;
    }

    public CreateProtectionCoverageReportRequest setClientZone(DateTimeZone clientZone) {
        this.clientZone = clientZone;
        return this;
    }

    public ReportingConstants.OUTPUT_TYPE getOutputType() {
        return this.outputType;
    }

    public CreateProtectionCoverageReportRequest setOutputType(ReportingConstants.OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }

    @Override
    public String toString() {
        return "CreateProtectionCoverageReportRequest{" +
                "clientZone=" + clientZone +
                ", outputType=" + outputType +
                '}';
    }
}
