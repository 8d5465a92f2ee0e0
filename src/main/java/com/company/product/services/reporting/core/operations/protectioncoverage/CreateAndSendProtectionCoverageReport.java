/*
 * Builds the protection coverage report once for each requested output type and mails all of those
 * files in one message. run first checks the recipient list. It then calls createAndSend either
 * once for the current tenant, or, on the master tenant of a multitenant installation, once for
 * every enabled local tenant. createAndSend has each report made inside that tenant's context
 * through CreateProtectionCoverageReportOperation, then passes the list to the inherited sending
 * step. If any step fails, it deletes the files already written.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportResponse;
import com.company.product.services.reporting.core.events.CannotCreateProtectionCoverageReportEvent;
import com.company.product.services.reporting.core.operations.AbstractSendReportOperation;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Makes the protection coverage report in each requested format and mails them together. The
 * master tenant of a multitenant installation sends one report for each of its local tenants.
 */
@Component
public class CreateAndSendProtectionCoverageReport extends AbstractSendReportOperation {

    private final MultitenancyInfoService multitenancyInfoService;
    private final CreateProtectionCoverageReportOperation createProtectionCoverageReportOperation;

    /**
     * The alerter and message service go to the base class, which supplies alerter, sendReports
     * and deleteAllFiles to this class.
     */
    public CreateAndSendProtectionCoverageReport(@Qualifier("AlerterMain") Alerter alerter, MessageNotificationService messageNotificationService,
            MultitenancyInfoService multitenancyInfoService, CreateProtectionCoverageReportOperation createProtectionCoverageReportOperation) {
        super(alerter, messageNotificationService);
        this.multitenancyInfoService = multitenancyInfoService;
        this.createProtectionCoverageReportOperation = createProtectionCoverageReportOperation;
    }

    /**
     * Logs the request before checking anything, so rejected calls are logged too.
     */
    public void run(String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes) throws ReportingServiceException {
        alerter.l7info("service.reporting.job.create.send.protection.coverage.report.request", clientZone,
                CollectionUtils.toString(outputTypes), recipientList);
        // A null or empty recipient list fails here, before any report is made or any file is
        // written.
        if (recipientList == null || recipientList.isEmpty()) {
            throw new ReportingServiceException(Lang.get("service.reporting.no.recipient.list"));
        }
        // One report is sent per enabled local tenant, titled with that tenant's name.
        // createAndSend throws on failure, so a failing tenant ends the loop and later tenants get
        // no report.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
            for (TenantInfo ti : multitenancyInfoService.getEnabledLocalTenants().values()) {
                createAndSend(recipientList, clientZone, outputTypes, ti.getIdentifier(),
                        Lang.get("service.reporting.pc.report.title.multi.tenant", ti.getName()));
            }
        } else {
            // Outside the master tenant, the report covers the current tenant, and its title names
            // this host and its IP address.
            createAndSend(recipientList, clientZone, outputTypes, MultitenancyInfoService.getTenantIdentifier(),
                    Lang.get("service.reporting.pc.report.title.single.tenant", getHostname(), getHostIp()));
        }
    }

    /**
     * Makes the reports in the order of outputTypes and sends them only once all have been made,
     * so recipients get every format or none.
     */
    private void createAndSend(String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes, String tid,
            String title) throws ReportingServiceException {
        List<GeneratedReport> reports = new ArrayList<>();
        try {
            for (ReportingConstants.OUTPUT_TYPE outputType : outputTypes) {
                // runAs(tid) runs the closure under the given tenant, so the data collected is
                // that tenant's. The result is cast back to the response type without a check.
                CreateProtectionCoverageReportResponse response = new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) createProtectionCoverageReportOperation.run(new CreateProtectionCoverageReportRequest()
                                .setClientZone(clientZone).setOutputType(outputType));
                    }
                }.runAs(tid);
                // Kept in the list as soon as it is made, so the catch block can delete it if a
                // later format or the sending fails.
                reports.add(response.getReport());
            }
            sendReports(recipientList, title, reports);
        } catch (Throwable t) {
            for (GeneratedReport report : reports) {
                deleteAllFiles(report);
            }
            alerter.eventWarning(EventConstants.SOURCE.REPORTING, new CannotCreateProtectionCoverageReportEvent(Utils.getDescription(t)));
            throw new ReportingServiceException(t);
        }
    }
}
