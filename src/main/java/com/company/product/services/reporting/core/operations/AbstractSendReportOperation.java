/*
 * Sends generated reports through MessageNotificationService and removes their files. A report's
 * HTML output, if present, becomes the message body, and every other output file is attached by
 * absolute path. When there is no HTML but there are attachments, a localized default description
 * is used as the body. HTML files are deleted after every send attempt, whether it succeeds or
 * fails. deleteAllFiles, toGeneratedReport and the host helpers serve subclasses that build
 * reports. Any failure, including a false result from the notification service, reaches the caller
 * as ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractSendReportOperation {

    @Qualifier("AlerterMain")
    protected final Alerter alerter;
    protected final MessageNotificationService messageNotificationService;

    /**
     * @param recipientList email list
     * @param title mail title
     * @throws ReportingServiceException
     */
    public void sendReport(
            String recipientList,
            String title,
            GeneratedReport report) throws ReportingServiceException {
        try{
            String message = null;
            // attachments
            Map<String, Boolean> attachments = new HashMap<>();
            Map<ReportingConstants.OUTPUT_TYPE, File> files = report.getTargetFiles();
            // HTML becomes the body and every other type is attached. For example, a report with
            // PDF and HTML outputs yields one attachment and a body read from the HTML file as
            // UTF-8.
            for( ReportingConstants.OUTPUT_TYPE type : files.keySet() ){
                if( type == ReportingConstants.OUTPUT_TYPE.HTML ){
                    message = FileUtils.readFileToString(files.get(type), StandardCharsets.UTF_8);
                } else {
                    attachments.put(files.get(type).getAbsolutePath(), true);
                }
            }
            // With neither HTML nor attachments, message stays null and is passed on unchanged.
            if( message == null && !attachments.isEmpty() ){
                message = Lang.get("service.reporting.all.report.description");
            }
            // A false return is thrown as an exception here, and the catch below wraps it once
            // more.
            if( !messageNotificationService.sendNotification(title, message, recipientList, attachments, true) ){
                throw new ReportingServiceException(Lang.get("service.reporting.cannot.send"));
            }
        } catch (Throwable t){
            // Catching Throwable also catches the exception thrown just above, so every failure
            // leaves as a ReportingServiceException.
            throw new ReportingServiceException(t);
        } finally {
            // Runs after success and after failure but removes only the HTML file. Attachment
            // files stay on disk.
            deleteHtmlFile(report);
        }
    }

    /**
     * @param recipientList email list
     * @param title mail title
     * @throws ReportingServiceException
     */
    public void sendReports(
            String recipientList,
            String title,
            List<GeneratedReport> reports) throws ReportingServiceException {
        try{
            String message = null;
            // attachments
            Map<String, Boolean> attachments = new HashMap<>();
            for( GeneratedReport report : reports ){
                Map<ReportingConstants.OUTPUT_TYPE, File> files = report.getTargetFiles();
                for( ReportingConstants.OUTPUT_TYPE type : files.keySet() ){
                    if( type == ReportingConstants.OUTPUT_TYPE.HTML ){
                        // If several reports carry HTML, each one overwrites message, so the body
                        // is the HTML of the last report visited. Attachments from all reports
                        // share one map, so equal paths collapse into one entry.
                        message = FileUtils.readFileToString(files.get(type), StandardCharsets.UTF_8);
                    } else {
                        attachments.put(files.get(type).getAbsolutePath(), true);
                    }
                }
            }
            if( message == null && !attachments.isEmpty() ){
                message = Lang.get("service.reporting.all.report.description");
            }
            if( !messageNotificationService.sendNotification(title, message, recipientList, attachments, true) ){
                throw new ReportingServiceException(Lang.get("service.reporting.cannot.send"));
            }
        } catch (Throwable t){
            throw new ReportingServiceException(t);
        } finally {
            // Each report's HTML file is removed, whatever happened during sending.
            for( GeneratedReport report : reports ) {
                deleteHtmlFile(report);
            }
        }
    }

    /**
     * A null report is ignored. A report without an HTML entry passes null, which
     * FileUtils.deleteQuietly tolerates.
     */
    protected void deleteHtmlFile( GeneratedReport report ){
        if( report != null ){
            File htmlFile = report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML);
            FileUtils.deleteQuietly(htmlFile);
        }
    }

    /**
     * Removes every output file of the report, not just the HTML one, and ignores files that are
     * already gone.
     */
    protected void deleteAllFiles( GeneratedReport report ){
        if( report != null ){
            for( File file : report.getTargetFiles().values() ){
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Builds the file map from the main output plus an optional HTML copy. If outputType is itself
     * HTML and htmlReport is given, the put replaces the main file with htmlReport.
     */
    protected GeneratedReport toGeneratedReport( ReportingConstants.OUTPUT_TYPE outputType, File report, File htmlReport ) {
        Map<ReportingConstants.OUTPUT_TYPE, File> map = CollectionUtils.map(outputType, report);
        if( htmlReport != null ) {
            map.put(ReportingConstants.OUTPUT_TYPE.HTML, htmlReport);
        }
        return new GeneratedReport(map);
    }

    /**
     * The local IP is passed through RenderingUtils.prettyEmpty before it is used, for example in
     * a mail title.
     */
    protected String getHostIp() {
        return RenderingUtils.prettyEmpty( NetUtils.getLocalIp().getIp() );
    }

    protected String getHostname() {
        return RenderingUtils.prettyEmpty( NetUtils.getHostname() );
    }

    public AbstractSendReportOperation( @Qualifier("AlerterMain")  Alerter alerter, MessageNotificationService messageNotificationService) {
        this.alerter = alerter;
        this.messageNotificationService = messageNotificationService;
    }
}
