/*
 * Exposes two reports through the remoting API. The overview of job runs comes from
 * CreateJobReportOperation, and the failed machine protection report comes from
 * CreateFailedMachineProtectionReportOperation. Each method converts the API export type to an
 * internal output type and turns the client's UTC offset into a zone. It runs the operation and
 * copies the file for the requested type, the HTML file and the summary figures into the API
 * response. Every failure, including a bad export type or offset, reaches the caller as a
 * ReportingManagementException.
 */
package com.company.product.services.reporting.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.reporting.ReportingManagement;
import com.company.product.api.services.reporting.ReportingManagementException;
import com.company.product.api.services.reporting.call.CreateFailedMachineProtectionReportResponseDto;
import com.company.product.api.services.reporting.call.CreateOverviewReportResponseDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportRequest;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportResponse;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.operations.failedmachineprotection.CreateFailedMachineProtectionReportOperation;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Makes the reports of a tenant that the group reports of its service provider gather: the
 * overview of the tenant's job runs and its failed machine protection report.
 */
@Service
@RemotingApiAction(ReportingManagement.class)
public class ReportingFacade implements ReportingManagement {

    /**
     * Resolves the target's identifier in createGroupFailedMachineProtectionReport2.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private CreateJobReportOperation createJobReportOperation;

    @Autowired
    private CreateFailedMachineProtectionReportOperation createFailedMachineProtectionReportOperation;

    /**
     * Builds the overview with HTML disabled in its title. It returns the file of the requested
     * type, or the ZIP file when the operation wrote none of that type, together with the HTML
     * file, the last run status and the job count.
     */
    @Override
    @RemotingApiMethod
    public CreateOverviewReportResponseDto createOverviewReport(int clientTimeOffsetToUtc, ApiConstants.EXPORT_TYPE exportType)
            throws ReportingManagementException {
        try {
            ReportingConstants.OUTPUT_TYPE outputType = DtoHelperService.convertTo(ReportingConstants.OUTPUT_TYPE.class, exportType);
            // The offset is in milliseconds and becomes a fixed zone with no daylight saving. For
            // example, 3600000 gives +01:00. An offset outside Joda's range throws and is wrapped
            // below.
            CreateJobReportResponse response = createJobReportOperation.run(new CreateJobRunReportRequest()
                    .setClientZone(DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc))
                    .setOutputType(outputType)
                    .setDisableHtmlInTitle(true));
            // the overview in CSV is a ZIP of the group's and each job's CSV
            return new CreateOverviewReportResponseDto()
                    .setReport(response.getReport().getTargetFiles().getOrDefault(outputType,
                            response.getReport().getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.ZIP)))
                    .setHtmlReport(response.getReport().getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML))
                    .setLastRunStatus(response.getLastRunStatus())
                    .setJobCount(response.getJobCount());
        } catch (Throwable t) {
            // Wraps every throwable, including errors, so callers see only this exception type.
            throw new ReportingManagementException(t);
        }
    }

    /**
     * Makes the failed machine protection report for an optional target and a date range in the
     * client's zone, and returns its file, its HTML file and the failed machine counts per
     * hypervisor type.
     */
    @Override
    @RemotingApiMethod
    public CreateFailedMachineProtectionReportResponseDto createGroupFailedMachineProtectionReport2(String targetVid, DateTime startDate,
            DateTime finishDate, int clientTimeOffsetToUtc, ApiConstants.EXPORT_TYPE exportType) throws ReportingManagementException {
        try {
            ReportingConstants.OUTPUT_TYPE outputType = DtoHelperService.convertTo(ReportingConstants.OUTPUT_TYPE.class, exportType);
            // A null targetVid gives a null target to the operation. Otherwise the identifier is
            // resolved through the resolver before the report is made.
            Identifiable target = targetVid == null ? null : InventoryUtils.getExisting(gr, targetVid);
            CreateFailedMachineProtectionReportResponse response = createFailedMachineProtectionReportOperation.run(
                    new CreateFailedMachineProtectionReportRequest(target, DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc), outputType,
                            startDate, finishDate));
            // Unlike the overview, there is no ZIP fallback here. The report file is null when the
            // operation wrote nothing of the requested type, and the same holds for the HTML file.
            return new CreateFailedMachineProtectionReportResponseDto()
                    .setReport(response.getReport().getTargetFiles().get(outputType))
                    .setHtmlReport(response.getReport().getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML))
                    .setCountMapHvTypeFailedVm(response.getCountMapHvTypeFailedVm());
        } catch (Throwable t) {
            throw new ReportingManagementException(t);
        }
    }
}
