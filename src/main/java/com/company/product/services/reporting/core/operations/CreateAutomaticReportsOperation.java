/*
 * Keeps one recurring task, keyed by a fixed id, that periodically generates and emails up to
 * three kinds of report (group-run overview, protection coverage and failed machine protection)
 * according to settings. startScheduling reads the three enable flags and the daily schedule
 * string; when all flags are off it removes the task, otherwise it builds a daily Schedule and
 * queues it only if it differs from the one already registered. The queued closure calls
 * generateAutomaticReports, which rereads settings on every run, so recipient and attachment
 * changes apply without rescheduling. After a successful run it stores the last-run time, which
 * startScheduling later uses as the schedule's reference time.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.operations.failedmachineprotection.CreateAndSendFailedMachineProtectionReport;
import com.company.product.services.reporting.core.operations.protectioncoverage.CreateAndSendProtectionCoverageReport;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateAutomaticReportsOperation {
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private CreateAndSendGroupRunReportOperation createAndSendGroupRunReportOperation;
    @Autowired
    private CreateAndSendProtectionCoverageReport createAndSendProtectionCoverageReport;
    @Autowired
    private CreateAndSendFailedMachineProtectionReport createAndSendFailedMachineProtectionReport;

    /**
     * The single id shared by start, stop and getSchedule, so at most one automatic-report task is
     * managed here.
     */
    private final String SCHEDULED_REPORTING_UUID = "2C9050824468AC8801446949ED110001";

    public void startScheduling() throws ReportingServiceException {
        try {
            // The key order fixes the indexes read below: 0 to 2 are the enable flags, 3 the
            // schedule string, 4 the last-run timestamp.
            List<String> values = settingsService
                    .getValues("system.email.send.scheduled.reports",
                            "system.email.send.scheduled.protection.coverage.reports",
                            "system.email.send.scheduled.failed.item.protection.reports", "system.email.scheduled.report.schedule",
                            "system.email.scheduled.report.last.run");

            BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

            String scheduleUuid = SCHEDULED_REPORTING_UUID; // use same UUID

            // Boolean.parseBoolean returns false for null or any text other than "true" ignoring
            // case, so a missing flag counts as disabled.
            boolean sendPeriodicOverviewReports = Boolean.parseBoolean(values.get(0));
            boolean sendPeriodicProtectionCoverageReports = Boolean.parseBoolean(values.get(1));
            boolean sendPeriodicFailedItemProtectionReports = Boolean.parseBoolean(values.get(2));

            if (!sendPeriodicOverviewReports && !sendPeriodicProtectionCoverageReports && !sendPeriodicFailedItemProtectionReports) {
                taskExecutorService.removeTask(scheduleUuid);
            } else {
                String scheduleStr = values.get(3);
                // The last-run value is written by generateAutomaticReports with
                // DateTime.toString(), so it parses back here; it is null until the first
                // successful run.
                DateTime referenceTime = values.get(4) != null ? DateTime.parse(values.get(4)) : null;
                // Checked only after the all-disabled branch, so an empty schedule is an error
                // only when at least one report is enabled.
                if (scheduleStr == null || scheduleStr.isEmpty()) {
                    throw new ReportingServiceException(Lang.get("service.reporting.cannot.parse.schedule"));
                }

                Schedule parsedSchedule = ScheduleUtils.fromDailyScheduleString(scheduleStr);

                // generate a new schedule
                Schedule newSchedule = Schedule
                        .createDaily(scheduleUuid, Lang.get("service.reporting.schedule.name"),
                                parsedSchedule.getStartTime(), null, parsedSchedule.resolveTimezone(), parsedSchedule.getOn(), referenceTime, null,
                                parsedSchedule.getEvery() == null ? 1 : parsedSchedule.getEvery())
                        .beChatty();

                // compare to the existing task and only queue if changed
                Schedule existingSchedule = taskExecutorService.getTaskSchedule(scheduleUuid);
                // An absent existing schedule is null, which equals() treats as different, so the
                // task is queued the first time.
                if (newSchedule.equals(existingSchedule)) {
                    alerter.l7info("service.reporting.same.schedule");
                    return;
                }

                // The closure keeps the new schedule's resolved timezone, which becomes the
                // timezone the reports are rendered in.
                taskExecutorService.queueUnique(newSchedule.getName(), accountInfo, newSchedule,
                        (TaskClosure) factory -> generateAutomaticReports(newSchedule.resolveTimezone()));
            }
        } catch (Throwable t) {
            // Any failure, including a malformed timestamp or schedule string, is rethrown wrapped
            // as ReportingServiceException.
            throw new ReportingServiceException(t);
        }
    }

    public void updateScheduling() throws ReportingServiceException {
        startScheduling();
    }

    public void stopScheduling() {
        taskExecutorService.removeTask(SCHEDULED_REPORTING_UUID);
    }

    public Schedule getSchedule() {
        return taskExecutorService.getTaskSchedule(SCHEDULED_REPORTING_UUID);
    }

    /**
     * Generates automatic reports
     *
     * @param timezone the timezone
     */
    private void generateAutomaticReports(String timezone) {
        try {
            // The key order here differs from startScheduling: flags sit at 0, 2 and 4, with each
            // report's recipient list right after its flag, then prior time, time type and the PDF
            // and CSV attachment flags.
            List<String> values = settingsService
                    .getValues("system.email.send.scheduled.reports", "system.email.scheduled.report.recipient.list",
                            "system.email.send.scheduled.protection.coverage.reports", "system.email.scheduled.protection.coverage.report.recipient.list",
                            "system.email.send.scheduled.failed.item.protection.reports",
                            "system.email.scheduled.failed.item.protection.report.recipient.list",
                            "system.email.scheduled.failed.item.protection.report.prior.time",
                            "system.email.scheduled.failed.item.protection.report.time.type", "system.email.attach.pdf",
                            "system.email.attach.csv");

            boolean sendPeriodicOverviewReports = Boolean.parseBoolean(values.get(0));
            boolean sendPeriodicProtectionCoverageReports = Boolean.parseBoolean(values.get(2));
            boolean sendPeriodicFailedItemProtectionReports = Boolean.parseBoolean(values.get(4));

            String overviewReportRecipientList = values.get(1);
            String protectionCoverageReportRecipientList = values.get(3);
            String failedItemProtectionReportRecipientList = values.get(5);

            // The prior time must be a valid integer even when the failed-item report is disabled;
            // otherwise parseInt throws, the catch logs it and no report is sent.
            int failedItemProtectionPriorTime = Integer.parseInt(values.get(6));
            String failedItemProtectionTypeTime = values.get(7);

            boolean attachPdf = values.get(8) == null ? false : Boolean.parseBoolean(values.get(8));
            boolean attachCsv = values.get(9) == null ? false : Boolean.parseBoolean(values.get(9));

            // TimeZone.getTimeZone falls back to GMT for an unrecognized id, so a bad timezone
            // renders times in GMT instead of failing.
            DateTimeZone reportTimeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timezone));

            List<ReportingConstants.OUTPUT_TYPE> outputTypes = new ArrayList<ReportingConstants.OUTPUT_TYPE>();
            // PDF and HTML are mutually exclusive, with CSV optionally added second, e.g.
            // attachPdf false and attachCsv true gives [HTML, CSV].
            outputTypes.add(attachPdf ? ReportingConstants.OUTPUT_TYPE.PDF : ReportingConstants.OUTPUT_TYPE.HTML);
            if (attachCsv) {
                outputTypes.add(ReportingConstants.OUTPUT_TYPE.CSV);
            }

            // GroupRun Report. Overview Report
            if (sendPeriodicOverviewReports) {
                // The reports run one after another in a single try, so a failure in one skips the
                // later reports and the last-run update.
                createAndSendGroupRunReportOperation.run(overviewReportRecipientList, reportTimeZone, outputTypes);
            }

            // Protection Coverage Report
            if (sendPeriodicProtectionCoverageReports) {
                createAndSendProtectionCoverageReport.run(protectionCoverageReportRecipientList, reportTimeZone, outputTypes);
            }

            // Failed Item Protection Report
            if (sendPeriodicFailedItemProtectionReports) {
                // The window always ends now; e.g. a prior time of 3 with type DAYS starts it
                // three days before finishDate.
                DateTime finishDate = DatetimeUtils.getCurrentDatetime();
                DateTime startDate;
                ReportingConstants.FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE type = DtoHelperService
                        .convertTo(ReportingConstants.FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE.class, failedItemProtectionTypeTime);
                if (type == ReportingConstants.FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE.HOURS) {
                    startDate = finishDate.minusHours(failedItemProtectionPriorTime);
                } else if (type == ReportingConstants.FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE.DAYS) {
                    startDate = finishDate.minusDays(failedItemProtectionPriorTime);
                } else if (type == ReportingConstants.FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE.WEEKS) {
                    startDate = finishDate.minusWeeks(failedItemProtectionPriorTime);
                } else {
                    // Any type other than hours, days or weeks aborts the run through the catch
                    // below.
                    throw new FeatureNotSupportedException("unsupported type: " + type);
                }
                createAndSendFailedMachineProtectionReport
                        .run(failedItemProtectionReportRecipientList, reportTimeZone, outputTypes, startDate, finishDate);
            }

            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Reached only when every enabled report succeeded; startScheduling reads this value
            // back as the schedule's reference time.
            settingsService.setValue("system.email.scheduled.report.last.run", now.toString());
        } catch (Throwable t) {
            // Errors are logged and not rethrown, so the scheduled closure returns normally after
            // a failed run.
            alerter.error(t);
        }
    }
}
