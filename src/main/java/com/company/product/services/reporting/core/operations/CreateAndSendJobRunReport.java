/*
 * Builds one job-run report per requested output type through CreateJobReportOperation and mails
 * them together through the inherited sendReports, under a title made from the job name and its
 * last-run status. The public run method only delegates to the private worker. On any failure the
 * files of reports already generated are deleted, a CannotCreateJobReportEvent warning is raised
 * through the alerter, and the cause is rethrown wrapped in ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.events.CannotCreateJobReportEvent;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.jsoup.Jsoup;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateAndSendJobRunReport extends AbstractSendReportOperation {
    private final CreateJobReportOperation createJobReportOperation;

    public CreateAndSendJobRunReport(@Qualifier("AlerterMain") Alerter alerter, MessageNotificationService messageNotificationService, CreateJobReportOperation createJobReportOperation) {
        super(alerter, messageNotificationService);
        this.createJobReportOperation = createJobReportOperation;
    }

    public void run(Job job, String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes) throws ReportingServiceException {
        createAndSendJobRunReport(job, recipientList, clientZone, outputTypes);
    }

    private void createAndSendJobRunReport(Job job, String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes)
            throws ReportingServiceException {
        // Only the first response's last-run status is kept; later output types produce the same
        // job's report, so their status is not read.
        String lrStatus = null;
        // Created before the try so the catch block can delete whatever was generated before a
        // failure.
        List<GeneratedReport> reports = new ArrayList<GeneratedReport>();
        try {
            // The recipient check sits inside the try, so a missing list also fires the warning
            // event and arrives wrapped in a second ReportingServiceException.
            if (recipientList == null || recipientList.isEmpty()) {
                throw new ReportingServiceException(Lang.get("service.reporting.no.recipient.list"));
            }

            for (ReportingConstants.OUTPUT_TYPE outputType : outputTypes) {
                CreateJobRunReportRequest request =
                        new CreateJobRunReportRequest().setTarget(job).setClientZone(clientZone).setOutputType(outputType).setDisableHtmlInTitle(true);

                // Each output type is a separate call to the report operation, e.g. [PDF, CSV]
                // gives two generated reports that are sent in one mail.
                CreateJobReportResponse response = createJobReportOperation.run(request);
                reports.add(response.getReport());

                if (lrStatus == null) {
                    lrStatus = response.getLastRunStatus();
                }
            }

            // The job name is shortened by ellipsis to 150 characters, and Jsoup text() strips
            // markup from the status, so "<b>Failed</b>" becomes "Failed" in the title.
            String title = Lang.get("service.reporting.job.report.title1", RenderingUtils.ellipsis(job.getName(), 150), Jsoup.parse(lrStatus).text());
            sendReports(recipientList, title, reports);
        } catch (Throwable t) {
            // cleanup in case of an exception
            for (GeneratedReport report : reports) {
                // Runs for a failure at any step, including one inside sendReports after every
                // report was built, so no generated files are left behind.
                deleteAllFiles(report);
            }

            // Fire CannotCreateJobReportEvent
            CannotCreateJobReportEvent event = new CannotCreateJobReportEvent(job, Utils.getDescription(t));
            alerter.eventWarning(EventConstants.SOURCE.REPORTING, event);

            // Catching Throwable means errors as well as exceptions are reported as warnings and
            // then rethrown as ReportingServiceException.
            throw new ReportingServiceException(t);
        }
    }

}
