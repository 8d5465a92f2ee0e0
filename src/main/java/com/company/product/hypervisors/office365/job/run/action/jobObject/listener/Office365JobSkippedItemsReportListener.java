package com.company.product.hypervisors.office365.job.run.action.jobObject.listener;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.operations.jobskippeditem.CreateJobSkippedItemReportOperation;
import com.company.product.services.reporting.core.writer.CsvReportWriter;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the items the plugin reports as skipped into the CSV report of the job run: each
 * posted notification adds a row of its text hints (the item, then the reason) and the error, and
 * the report file is written again. The first skipped item also posts the event that leads to the
 * report.
 */
public class Office365JobSkippedItemsReportListener implements PluginEventListener {

    private static final String[] HEADER = {"Item", "Reason"};

    private final AccountInfo accountInfo;
    private final String reportId;
    private final CsvReportWriter csvReportWriter;
    private final RunAsService runAsService;
    private final JobExecutionStep jobExecutionStep;
    private final GenericResolver gr;
    private final Alerter alerter;
    private final List<String[]> rows = new ArrayList<>();
    private String reportFileName;

    public Office365JobSkippedItemsReportListener(AccountInfo accountInfo, String reportId, CsvReportWriter csvReportWriter,
                                                  RunAsService runAsService, JobExecutionStep jobExecutionStep, GenericResolver gr,
                                                  Alerter alerter) {
        this.accountInfo = accountInfo;
        this.reportId = reportId;
        this.csvReportWriter = csvReportWriter;
        this.runAsService = runAsService;
        this.jobExecutionStep = jobExecutionStep;
        this.gr = gr;
        this.alerter = alerter;
        rows.add(HEADER);
    }

    @Override
    public PluginEventHolder create(NotificationService.ID id, Exception exception, Hint... hints) {
        List<String> row = new ArrayList<>();
        for (Hint hint : hints) {
            if (hint instanceof StringHint) {
                row.add(((StringHint) hint).getValue());
            }
        }
        if (exception != null) {
            row.add(exception.getMessage());
        }
        return new SkippedItem(id, row.toArray(new String[0]));
    }

    @Override
    public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
        return create(id, null, hints);
    }

    @Override
    public void post(PluginEventHolder holder) {
        runAsService.runAsNoException(() -> {
            synchronized (rows) {
                rows.add((String[]) holder.getInstance());
                writeReport();
                holder.setPersistedInstance(reportFileName);
            }
        }, accountInfo);
    }

    /**
     * Takes a posted item out of the report again.
     */
    @Override
    public void dismiss(PluginEventHolder holder) {
        runAsService.runAsNoException(() -> {
            synchronized (rows) {
                if (rows.remove(holder.getInstance())) {
                    writeReport();
                }
            }
        }, accountInfo);
    }

    private void writeReport() throws Exception {
        boolean first = reportFileName == null;
        if (!first) {
            csvReportWriter.delete(CreateJobSkippedItemReportOperation.SKIPPED_ITEMS_FOLDER, reportFileName);
        }
        File file = csvReportWriter.write(CreateJobSkippedItemReportOperation.SKIPPED_ITEMS_FOLDER, reportId,
                ReportingConstants.OUTPUT_TYPE.CSV, new ReportCsvSourceDataDto(rows)).getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.CSV);
        reportFileName = file.getName();
        if (first) {
            JobExecutionStep step = gr.reattach(jobExecutionStep);
            alerter.eventWarning(EventConstants.SOURCE.JOB_EXECUTION,
                    new Office365JobSkippedItemsEvent(step.getJob().getId(), step.getJob().getName(), reportFileName));
        }
    }

    /**
     * A skipped item; its instance is its report row.
     */
    private class SkippedItem implements PluginEventHolder {
        private final NotificationService.ID id;
        private final String[] row;
        private Object persistedInstance;

        SkippedItem(NotificationService.ID id, String[] row) {
            this.id = id;
            this.row = row;
        }

        @Override
        public NotificationService.ID getId() {
            return id;
        }

        @Override
        public NotificationService.SEVERITY getSeverity() {
            return id.getSeverity();
        }

        @Override
        public Object getInstance() {
            return row;
        }

        @Override
        public Object getPersistedInstance() {
            return persistedInstance;
        }

        @Override
        public void setPersistedInstance(Object persistedInstance) {
            this.persistedInstance = persistedInstance;
        }

        @Override
        public void post() {
            Office365JobSkippedItemsReportListener.this.post(this);
        }
    }
}
