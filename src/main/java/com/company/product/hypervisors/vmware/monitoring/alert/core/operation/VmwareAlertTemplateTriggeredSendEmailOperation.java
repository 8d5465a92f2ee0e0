/*
 * Sends grouped alert emails for stored alert history rows that still await mailing, then records
 * them as mailed. run fetches the pending rows and gathers every distinct address from their
 * comma-separated address fields. For each address it builds a list of that address's rows, with
 * at most one row per alert and source, keeping the latest trigger. sendMail turns such a list
 * into one message, with a table of rows and a subject that counts the alerts by severity. The
 * rows are saved back only after every address has been mailed.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.monitoring.alert.core.MonitoringAlertHistoryService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VmwareAlertTemplateTriggeredSendEmailOperation {

    @Autowired
    private EmailService emailService;

    @Autowired
    private MonitoringAlertHistoryService monitoringAlertHistoryService;

    @Autowired
    private BrandingResolver brandingResolver;

    /**
     * Any failure, including a failed send, is wrapped in VmwareMonitoringReportServiceException.
     * Because the save comes last, the hasSentMail flags already set in memory are then not
     * stored.
     */
    public void run() throws VmwareMonitoringReportServiceException {
        try {
            List<AlertHistory> alertHistories = monitoringAlertHistoryService.getHistoryToSendMail();
            if (alertHistories.isEmpty()) {
                return;
            }

            Set<String> emails = new HashSet<>();
            // Rows with an empty address are skipped and stay unmarked. A field holding two
            // comma-separated addresses adds both, and the set drops addresses that repeat across
            // rows.
            for (int i = 0; i < alertHistories.size(); i++) {
                if (!alertHistories.get(i).getEmailAddress().isEmpty()) {
                    Collections.addAll(emails, alertHistories.get(i).getEmailAddress().split(","));
                    // The flag is set before any mail goes out, and it is persisted only by the
                    // save at the end of run.
                    alertHistories.get(i).setHasSentMail(true);
                }
            }

            List<AlertHistory> historiesForMail = null;
            // HashSet iteration order is unspecified, so the mails go out in no fixed order, but
            // each address gets exactly one message.
            for (String email : emails) {
                historiesForMail = new ArrayList<>();

                for (AlertHistory history : alertHistories) {
                    // Matching is exact string equality against each comma-separated part, so a
                    // row reaches an address only if that address appears verbatim in the row's
                    // field.
                    if (Arrays.asList(history.getEmailAddress().split(",")).contains(email)) {
                        boolean isExist = false;
                        // Deduplicates on alert id plus source vid: when a row for the same pair
                        // is already listed, the one triggered later is kept. For example, rows
                        // triggered at 10:00 and 10:05 for one alert and source leave only the
                        // 10:05 row.
                        for (int i = 0; i < historiesForMail.size(); i++) {
                            if ((historiesForMail.get(i).getAlertId() == history.getAlertId())
                                && historiesForMail.get(i).getSourceVid().equals(history.getSourceVid())) {
                                isExist = true;
                                if (historiesForMail.get(i).getTriggered().getMillis() < history.getTriggered().getMillis()) {
                                    historiesForMail.set(i, history);
                                }
                            }
                        }

                        if (!isExist) {
                            historiesForMail.add(history);
                        }
                    }
                }

                sendMail(email, historiesForMail);
            }

            // Every fetched row is saved, including rows skipped because their address was empty.
            monitoringAlertHistoryService.save(alertHistories);

        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Builds the message as the localized product header followed by the localized table body.
     * Each table row shows the source name, the alert name and the formatted trigger time.
     */
    private void sendMail(String email, List<AlertHistory> alertHistories)
        throws VmwareMonitoringReportServiceException {

        try {
            ProductVersion pv = VersionService.getProductVersion();
            String productInfo = Lang.get("monitoring.alerttemplate.email.message.product",
                brandingResolver.getProductName(), pv.getVersion());
            String message = productInfo;

            String rows = "";
            int totalCritical = 0;
            int totalError = 0;
            int totalCaution = 0;

            for (AlertHistory history : alertHistories) {
                rows += Lang.get("monitoring.alerttemplate.email.message.table.row",
                    history.getSourceName(),
                    history.getName(),
                    RenderingUtils.prettyDate(history.getTriggered(), LocaleUtils.getTimestampFormat6()));

                // Any severity other than CRITICAL or ERROR, including null, counts as caution, so
                // the three totals always add up to the number of rows.
                if (AlertHistory.SEVERITY_TYPE.CRITICAL.equals(history.getSeverity())) {
                    totalCritical++;
                } else if (AlertHistory.SEVERITY_TYPE.ERROR.equals(history.getSeverity())) {
                    totalError++;
                } else {
                    totalCaution++;
                }
            }

            message += Lang.get("monitoring.alerttemplate.email.message.body",
                Lang.get("monitoring.alerttemplate.email.source.title"),
                Lang.get("monitoring.alerttemplate.email.alertname.title"),
                Lang.get("monitoring.alerttemplate.email.triggered.title"),
                rows);

            // Each count is followed by an "s" suffix unless it equals 1. For example, 1 alert
            // with 0 critical gives an empty suffix and then "s".
            String mailSubject = Lang.get("monitoring.alerttemplate.email.subject",
                alertHistories.size(), alertHistories.size() != 1 ? "s" : "",
                totalCritical, totalCritical != 1 ? "s" : "",
                totalError, totalError != 1 ? "s" : "",
                totalCaution, totalCaution != 1 ? "s" : "");

            SendEmailRequest sendEmailRequest = new SendEmailRequest()
                .setTo(email)
                .setSubject(mailSubject)
                .setMessage(message)
                .useHtml(null);

            emailService.sendEmail(sendEmailRequest);
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }
}
