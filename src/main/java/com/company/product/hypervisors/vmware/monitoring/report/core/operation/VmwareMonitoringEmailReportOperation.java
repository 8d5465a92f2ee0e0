/*
 * Sends one report by mail. It loads the report and skips it unless mailing applies, then
 * refreshes its collected data, works out the period and the client zone, renders a PDF through
 * the HTML/PDF collector and mails that PDF as an attachment. Collecting must come before
 * rendering so the PDF shows this run's data. Every failure after the lookup leaves as a single
 * VmwareMonitoringReportServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportService;
import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Mails a report on its schedule: refreshes what it collects, renders it as a PDF for its period and sends it to its
 * address.
 */
@Component
public class VmwareMonitoringEmailReportOperation {

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private VmwareMonitoringReportService vmwareMonitoringReportService;
    @Autowired
    private VmwareMonitoringReportDataCollectOperation vmwareMonitoringReportDataCollectOperation;
    @Autowired
    private VmwareMonitoringPdfHtmlDataCollectorOperation vmwareMonitoringPdfHtmlDataCollectorOperation;
    @Autowired
    private EmailService emailService;

    /**
     * A report that is not to be mailed, or whose mail is not set up, is left alone.
     */
    public void run(Long reportId) throws VmwareMonitoringReportServiceException {
        // All steps sit in one try, so any Throwable, Errors included, leaves run as a
        // VmwareMonitoringReportServiceException.
        try {
            MonitoringReport report = vmwareMonitoringReportService.getById(reportId);
            // Checked before any data is collected, so a missing address or an unconfigured mail
            // service costs no work; only that an address is present is checked, not its form.
            if (report == null || !report.isSentMail() || report.getEmailAddress() == null || !emailService.isConfigured()) {
                alerter.l7info("vmware.monitoring.report.email.skipped", reportId);
                return;
            }
            // Refreshes the report's stored data first, so the PDF rendered below reflects this
            // run rather than an earlier one.
            vmwareMonitoringReportDataCollectOperation.collect(reportId);

            MonitoringReportScheduleProperties schedule = gr.getSingleByAttribute(MonitoringReportScheduleProperties.class, null,
                    "reportId", reportId);
            // No schedule row, or one with a null or empty timezone, gives the server default; an
            // unknown zone id makes forID throw, which ends the run.
            DateTimeZone zone = DateTimeZone.forID(schedule == null ? DateTimeZone.getDefault().getID() : schedule.resolveTimezone());
            // Converted by name, so a null dateType, or one with no filter of the same name, fails
            // here.
            VmwareMntConstants.MONITORING_DATE_FILTER filter = VmwareMntConstants.MONITORING_DATE_FILTER.valueOf(report.getDateType().name());
            // Only a CUSTOM period ends at the stored toDate; every other type ends at the current
            // time.
            DateTime to = filter == VmwareMntConstants.MONITORING_DATE_FILTER.CUSTOM ? report.getToDate() : DatetimeUtils.getCurrentDatetime();
            DateTime from = getFrom(filter, report, to);
            // The same filter and period fill all three filter slots of the request.
            CreateMonitoringReportRequest request = new CreateMonitoringReportRequest()
                    .setReportVid(InventoryTypeService.toVid(report))
                    .setClientZone(zone)
                    .setOutputType(ReportingConstants.OUTPUT_TYPE.PDF)
                    .setHvType(CommonConstants.HvType.VMWARE)
                    .setFilter1(filter).setFromDate1(from).setToDate1(to)
                    .setFilter2(filter).setFromDate2(from).setToDate2(to)
                    .setFilter3(filter).setFromDate3(from).setToDate3(to);
            // The PDF file is taken from the rendered report's target files; if none was produced,
            // the null surfaces when its name is read below.
            File pdf = vmwareMonitoringPdfHtmlDataCollectorOperation.create(request).getReport().getTargetFiles()
                    .get(ReportingConstants.OUTPUT_TYPE.PDF);
            emailService.sendEmail(new SendEmailRequest()
                    .setTo(report.getEmailAddress())
                    .setSubject(Lang.get("vmware.monitoring.report.email.subject", report.getName()))
                    .setMessage(Lang.get("vmware.monitoring.report.email.body", report.getName()))
                    .setAttachments(CollectionUtils.arl(new MessageAttachmentInfo(pdf, pdf.getName(), true))));
            // Logged only after sendEmail returns, so a failed send never reaches this line.
            alerter.l7info(Options.prefixedBy(report), "vmware.monitoring.report.email.sent", report.getName(), report.getEmailAddress());
        } catch (Throwable t) {
            // Also wraps a VmwareMonitoringReportServiceException raised inside the try, so
            // callers may see it nested as the cause.
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * The start of the period a report shows, up to the given end.
     */
    static DateTime getFrom(VmwareMntConstants.MONITORING_DATE_FILTER filter, MonitoringReport report, DateTime to) {
        // For the fixed types the start steps back one unit from to; for example, HOUR with to at
        // 10:00 gives 09:00 the same day. Joda-Time clamps months, so going back one month from
        // day 31 lands on the last day of a shorter month. CUSTOM and any other filter fall to
        // default and use the report's stored fromDate, which may be null.
        switch (filter) {
            case HOUR:
                return to.minusHours(1);
            case DAY:
                return to.minusDays(1);
            case WEEK:
                return to.minusWeeks(1);
            case MONTH:
                return to.minusMonths(1);
            case YEAR:
                return to.minusYears(1);
            default:
                return report.getFromDate();
        }
    }
}
