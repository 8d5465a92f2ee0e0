/*
 * Adds and removes recurring schedules that email a monitoring report. Each schedule is keyed by a
 * uuid built from the report's vid and the schedule-properties id. Add and remove must therefore
 * be passed the same report and properties to reach the same entry. When a schedule fires, the
 * inner callback runs the email report operation for the stored report id and logs any failure
 * instead of letting it leave the callback.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.operation;

import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VmwareMonitoringReportScheduleOperation {

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;
    @Autowired
    private ScheduleService scheduleService;
    @Autowired
    private VmwareMonitoringEmailReportOperation vmwareMonitoringEmailReportOperation;


    /**
     * Non-static so it can use the outer alerter and email operation. It holds only the report id,
     * not the report object.
     */
    private class MonitoringScheduleCallback implements ScheduleCallback {

        private final Long reportId;

        public MonitoringScheduleCallback(Long reportId) {
            this.reportId = reportId;
        }

        @Override
        public void onNextRunDateDetermined(DateTime nextRunTz) {
        }

        /**
         * The deadline argument is unused, and any throwable from the email run is caught and
         * logged so execute itself never throws.
         */
        @Override
        public void execute(DateTime deadline) {
            try {
                vmwareMonitoringEmailReportOperation.run(reportId);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Adds an item to scheduler
     *
     * @throws VmwareMonitoringReportServiceException
     */
    public void addToScheduler(MonitoringReport mr, MonitoringReportScheduleProperties msp) throws VmwareMonitoringReportServiceException {
        try {
            // The schedule is registered under the system account rather than under any caller's
            // identity.
            BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
            String sUuid = createRegularUuid(mr, msp.getId());
            // The report name becomes the schedule name, and a null reference time is passed for
            // regular schedules.
            Schedule s = createSchedule(sUuid, mr.getName(), null, msp);
            MonitoringScheduleCallback scheduleCallback = new MonitoringScheduleCallback(mr.getId());
            scheduleService.add(s, accountInfo, scheduleCallback);
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Removes schedule item from scheduler
     *
     * @throws VmwareMonitoringReportServiceException
     */
    public void removeFromScheduler(MonitoringReport mr, MonitoringReportScheduleProperties msp) throws VmwareMonitoringReportServiceException {
        try {
            String sUuid = createRegularUuid(mr, msp.getId());
            // Removal goes by uuid alone, so it only matches an entry whose vid and schedule id
            // equal those used when it was added.
            scheduleService.remove(sUuid);
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    private String createRegularUuid(MonitoringReport mr, Long scheduleId) {
        // A report with vid V and schedule id 7 gives "REGULAR_V_7"; a null scheduleId becomes the
        // text "null" through string concatenation.
        return ("REGULAR_" + InventoryTypeService.toVid(mr) + "_" + scheduleId);
    }

    /**
     * Copies type, start and end time, every and on straight from the properties, and takes the
     * timezone from resolveTimezone.
     */
    public static Schedule createSchedule(String uuid, String name, DateTime referenceTime, MonitoringReportScheduleProperties msp) {
        return new Schedule()
                .setUuid(uuid)
                .setName(name)
                .setType(msp.getType())
                .setStartTime(msp.getStartTime())
                .setEndTime(msp.getEndTime())
                .setEvery(msp.getEvery())
                .setTimezone(msp.resolveTimezone())
                .setOn(msp.getOn())
                .setReferenceTime(referenceTime);
    }

}
