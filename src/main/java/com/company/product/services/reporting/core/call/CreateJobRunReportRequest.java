/*
 * Carries the inputs for a job run report: a target, the client's time zone, the output type, a
 * job execution id, start and finish dates, and a flag about HTML in the title. It can be built
 * with the no-argument constructor and chained setters, each returning this, or with the Lombok
 * all-arguments constructor.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.reporting.core.ReportingConstants;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Lombok takes the constructor's parameter order from the field declaration order, so reordering
 * the fields changes which argument lands in which field for existing callers.
 */
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class CreateJobRunReportRequest {

    @Getter
    private Identifiable target;

    @Getter
    private DateTimeZone clientZone;

    @Getter
    private ReportingConstants.OUTPUT_TYPE outputType;

    @Getter
    private Long jobExecutionId;

    @Getter
    private DateTime startDate;

    @Getter
    private DateTime finishDate;

    /**
     * This is a primitive boolean, so it reads false rather than null when never set.
     */
    @Getter
    private boolean disableHtmlInTitle;

    public CreateJobRunReportRequest setTarget(Identifiable target) {
        this.target = target;
        return this;
    }

    public CreateJobRunReportRequest setClientZone(DateTimeZone clientZone) {
        this.clientZone = clientZone;
        return this;
    }

    public CreateJobRunReportRequest setOutputType(ReportingConstants.OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }

    public CreateJobRunReportRequest setJobExecutionId(Long jobExecutionId) {
        this.jobExecutionId = jobExecutionId;
        return this;
    }

    public CreateJobRunReportRequest setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public CreateJobRunReportRequest setFinishDate(DateTime finishDate) {
        this.finishDate = finishDate;
        return this;
    }

    public CreateJobRunReportRequest setDisableHtmlInTitle(boolean disableHtmlInTitle) {
        this.disableHtmlInTitle = disableHtmlInTitle;
        return this;
    }
}
