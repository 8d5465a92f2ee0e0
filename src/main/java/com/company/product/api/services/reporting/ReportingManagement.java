/*
 * Two report calls, each taking a primitive client time offset and an export type. Each returns a
 * response that holds the report files.
 */
package com.company.product.api.services.reporting;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.reporting.call.CreateFailedMachineProtectionReportResponseDto;
import com.company.product.api.services.reporting.call.CreateOverviewReportResponseDto;

import org.joda.time.DateTime;

/**
 * Remote API of ReportingFacade: the reports a tenant makes for the group reports of its service
 * provider; the facade implements it.
 */
public interface ReportingManagement {

    CreateOverviewReportResponseDto createOverviewReport(int clientTimeOffsetToUtc, ApiConstants.EXPORT_TYPE exportType)
            throws ReportingManagementException;

    /**
     * Takes a Joda-Time start and finish and the vid of the target. The offset is a primitive int,
     * so it cannot be null here, unlike the boxed offsets of the recovery requests.
     */
    CreateFailedMachineProtectionReportResponseDto createGroupFailedMachineProtectionReport2(String targetVid, DateTime startDate,
            DateTime finishDate, int clientTimeOffsetToUtc, ApiConstants.EXPORT_TYPE exportType) throws ReportingManagementException;
}
