/*
 * Replaces the self-backup's scheduler entry with one built from the given settings. It first
 * removes the entry under a fixed ID. It then returns without adding anything when the settings
 * are missing, the schedule is empty, multitenancy mode is on, or the parsed schedule's on value
 * is null or not positive. Otherwise it adds a system-account job that calls the service's
 * scheduled backup. Any failure is reported through the alerter, not thrown.
 */
package com.company.product.services.selfbackup.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Puts the self-backup schedule of the settings into the scheduler, replacing the one there. A
 * schedule with no days set is only removed.
 */
@Component
public class ReloadBackupSystemScheduleOperation {

    /**
     * The one ID under which run removes and adds the entry and getSchedule looks it up.
     */
    public static final String SCHEDULE_UUID = "SELF_BACKUP";

    @Autowired
    @Qualifier("AlerterSelfBackup")
    private Alerter alerter;

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private SelfBackupService selfBackupService;

    public void run(@N SelfBackupOptions options) {
        try {
            // Removal comes before every check, so an early return still leaves no old schedule
            // behind.
            scheduleService.remove(SCHEDULE_UUID);
            if (options == null || options.getSchedule() == null || options.getSchedule().isEmpty()
                    || MultitenancyInfoService.isMultitenancyModeEnabled()) {
                return;
            }
            Schedule schedule = ScheduleUtils.fromDailyScheduleString(options.getSchedule())
                    .setUuid(SCHEDULE_UUID)
                    .setName(Lang.get("services.selfbackup.schedule.name"))
                    .setReferenceTime(options.getLastScheduledRunAttempt());
            if (schedule.getOn() == null || schedule.getOn() <= 0) {
                return;
            }
            scheduleService.add(schedule, BasicAccountInfo.createSystem(), new ScheduleCallback() {
                @Override
                public void onNextRunDateDetermined(DateTime nextRunTz) {
                }

                @Override
                public void execute(DateTime deadline) {
                    // The deadline is ignored; each firing only starts the service's scheduled
                    // backup.
                    selfBackupService.runScheduledBackup();
                }
            });
            // Logged only after the entry has been added.
            alerter.l7info("services.selfbackup.schedule.reloaded", options.getSchedule());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * The self-backup schedule in the scheduler, or null when none runs.
     */
    public Schedule getSchedule() {
        return scheduleService.get(SCHEDULE_UUID);
    }
}
