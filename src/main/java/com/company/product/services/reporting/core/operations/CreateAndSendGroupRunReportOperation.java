/*
 * Builds the overview job-run report in each requested output type and mails the set to a
 * recipient list. Without multitenancy, or when the current tenant is not the master, one report
 * set is built and sent for the current tenant. On a multitenant master, each enabled tenant that
 * is local, or remote and connected, gets its own set and its own mail. Each tenant's work runs
 * through runAs with its identifier: local tenants call createJobReportOperation, and remote ones
 * go through mspPreLoadService.invokeMethodSync, whose result is wrapped again as a
 * CreateJobReportResponse. On failure the files are deleted, a CannotCreateGroupReportEvent
 * warning is raised, and a ReportingServiceException is thrown.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.reporting.ReportingManagement;
import com.company.product.api.services.reporting.call.CreateOverviewReportResponseDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.core.call.InvokeMethodSyncRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.events.CannotCreateGroupReportEvent;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateAndSendGroupRunReportOperation extends AbstractSendReportOperation {

    private final MultitenancyInfoService multitenancyInfoService;
    private final CreateJobReportOperation createJobReportOperation;
    private final MspPreLoadService mspPreLoadService;


    /**
     * Sends job group report to email
     * @throws ReportingServiceException
     */
    public void run(String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes) throws ReportingServiceException {
        alerter.l7info("service.reporting.job.create.send.job.group.report.request", clientZone, CollectionUtils.toString(outputTypes), recipientList);
            createAndSendGroupRunReport(recipientList, clientZone, outputTypes);
    }

    private void createAndSendGroupRunReport(String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes) throws ReportingServiceException {
        // A missing or empty recipient list is rejected before any report is built. In this case
        // no event is raised.
        if( recipientList == null || recipientList.isEmpty() ) {
            throw new ReportingServiceException(Lang.get("service.reporting.no.recipient.list"));
        }
        String groupName = Lang.get("service.reporting.overview.group.name");
        // The mode check calls the static method directly, while the master check goes through
        // isMasterTenant, which a subclass can override.
        if( MultitenancyInfoService.isMultitenancyModeEnabled() && isMasterTenant() ){
            createAndSendForEachTenant(recipientList, clientZone, outputTypes, groupName);
        } else {
            createAndSendForCurrentTenant(recipientList, clientZone, outputTypes, groupName);
        }

    }

    private void createAndSendForCurrentTenant(
            String recipientList,
            DateTimeZone clientZone,
            List<ReportingConstants.OUTPUT_TYPE> outputTypes,
            String groupName) throws ReportingServiceException {
        List<GeneratedReport> reports = new ArrayList<>();
        String lastRunStatus = null;
        int jobCount = 0;
        try {
            // One report is created per output type, each from the same request apart from the
            // type. An empty outputTypes list sends a mail with no reports.
            for( ReportingConstants.OUTPUT_TYPE outputType : outputTypes ) {
                CreateJobRunReportRequest request = new CreateJobRunReportRequest().setClientZone(clientZone).setOutputType(outputType).setDisableHtmlInTitle(true);
                CreateJobReportResponse response = createJobReportOperation.run(request);
                reports.add(response.getReport());
                // The title values come from the responses. lastRunStatus is kept from the first
                // non-null response, and jobCount from the first non-zero one, so counts of 0 and
                // then 5 give 5.
                if( lastRunStatus == null ){
                    lastRunStatus = response.getLastRunStatus();
                }
                if( jobCount == 0 ) {
                    jobCount = response.getJobCount();
                }
            }
            String hostname = getHostname();
            String hostIp = getHostIp();
            String title = Lang.get("service.reporting.all.report.title.single.tenant", hostname, hostIp, jobCount, lastRunStatus);
            // sendReports already deletes the HTML files, whether sending succeeds or fails.
            sendReports(recipientList, title, reports);
        } catch (ReportingServiceException e) {
            // Deletes all files, including the ones already removed by sendReports; deleteQuietly
            // ignores files that no longer exist.
            for( GeneratedReport report : reports ){
                deleteAllFiles(report);
            }
            CannotCreateGroupReportEvent event = new CannotCreateGroupReportEvent(groupName, Utils.getDescription(e));
            alerter.eventWarning(EventConstants.SOURCE.REPORTING, event);
            throw new ReportingServiceException(e);
        }
    }

    private void createAndSendForEachTenant(String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes, String groupName) throws ReportingServiceException {
        Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalAndRemoteTenants();
        for( TenantInfo ti : enabledTenants.values() ){
            // Skips tenants that MultitenancyInfoService reports as disabled, and remote tenants
            // to which mspPreLoadService has no connection.
            if( isTenantDisabled(ti.getIdentifier()) || (ti.isRemoteTenant() && !mspPreLoadService.isConnected(ti.getIdentifier())) ){
                continue;
            }
            // The reports and title are reset for each tenant, so each tenant gets a separate
            // mail.
            List<GeneratedReport> reports = new ArrayList<>();
            String title = null;
            try {
                for (ReportingConstants.OUTPUT_TYPE outputType : outputTypes) {
                    // The closure is run through runAs with the tenant's identifier, and its
                    // result is cast to CreateJobReportResponse.
                    CreateJobReportResponse response = new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            if( ti.isRemoteTenant() ){
                                InvokeMethodSyncRequest<?, ?> request = new InvokeMethodSyncRequest<>().
                                        setAction(ReportingManagement.class.getSimpleName()).
                                        setMethodName("createOverviewReport").
                                        setTenantUuid(ti.getIdentifier()).
                                        setParameters(clientZone.getOffset(null), DtoHelperService.convertTo(ApiConstants.EXPORT_TYPE.class, outputType));
                                CreateOverviewReportResponseDto dto = mspPreLoadService.invokeMethodSync(request);
                                // The remote DTO's main file and optional HTML file are rebuilt
                                // into a GeneratedReport through toGeneratedReport.
                                return (T) new CreateJobReportResponse(toGeneratedReport(outputType, dto.getReport(), dto.getHtmlReport()), dto.getLastRunStatus(), dto.getJobCount());
                            } else {
                                CreateJobRunReportRequest request = new CreateJobRunReportRequest().
                                        setClientZone(clientZone).
                                        setOutputType(outputType).
                                        setDisableHtmlInTitle(true);
                                return (T) createJobReportOperation.run(request);
                            }
                        }
                    }.runAs(ti.getIdentifier());
                    if (title == null) {
                        // The title is built only from the first output type's response, using the
                        // tenant name, job count and last run status.
                        title = Lang.get("service.reporting.all.report.title.multi.tenant", ti.getName(), response.getJobCount(), response.getLastRunStatus());
                    }
                    reports.add(response.getReport());
                }
                sendReports(recipientList, title, reports);
            } catch (Throwable e) {
                for( GeneratedReport report : reports ){
                    deleteAllFiles(report);
                }
                CannotCreateGroupReportEvent event = new CannotCreateGroupReportEvent(groupName, Utils.getDescription(e));
                alerter.eventWarning(EventConstants.SOURCE.REPORTING, event);
                throw new ReportingServiceException(e);
            }
        }
    }

    protected boolean isMultiTenancyModeEnabled() {
        return MultitenancyInfoService.isMultitenancyModeEnabled();
    }

    protected boolean isMasterTenant() {
        return MultitenancyInfoService.isMasterTenant();
    }

    /**
     * A tenant counts as disabled when MultitenancyInfoService.isEnabled returns false for its
     * identifier.
     */
    protected boolean isTenantDisabled(String identifier) {
        return !MultitenancyInfoService.isEnabled(identifier);
    }

    /**
     * The alerter and notification service go to the base class. The other dependencies are kept
     * for tenant lookup, local report creation and remote calls.
     */
    public CreateAndSendGroupRunReportOperation( @Qualifier("AlerterMain")  Alerter alerter,
                                                   MessageNotificationService messageNotificationService,
                                                   MultitenancyInfoService multitenancyInfoService,
                                                   CreateJobReportOperation createJobReportOperation,
                                                   MspPreLoadService mspPreLoadService) {
        super(alerter, messageNotificationService);
        this.multitenancyInfoService = multitenancyInfoService;
        this.createJobReportOperation = createJobReportOperation;
        this.mspPreLoadService = mspPreLoadService;
    }
}
