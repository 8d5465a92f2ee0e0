package com.company.product.services.reporting.core.operations.jobrun.collector;

import com.company.product.services.core.annotations.N;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Builds the job run reports in the output types it supports: of one job, or of a group of jobs.
 */
public interface JobRunReportDataCollector {

    boolean supports(ReportingConstants.OUTPUT_TYPE outputType);

    CreateJobReportResponse create(Job job, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, @N Long jobExecutionId,
            @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException;

    CreateJobReportResponse create(@N Group group, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, @N DateTime startDate,
            @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException;
}
