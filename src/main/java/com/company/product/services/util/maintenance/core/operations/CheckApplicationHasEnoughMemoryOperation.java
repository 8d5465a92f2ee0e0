/*
 * Checks JVM heap headroom against a ratio from settings. It raises a memory warning alarm and
 * logs a dump of running threads when headroom is too low, and dismisses that alarm once headroom
 * clears a margin above the threshold.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.event.EventConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.events.EventError196;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CheckApplicationHasEnoughMemoryOperation {

    @Autowired
    @Qualifier("SettingsService") private SettingsService settingsService;
    @Autowired
    @Qualifier("AlerterMain") protected Alerter alerter;

    //extra memory percentage to be applied on maintenance alarm dismission
    private static final float DISMISSED_ALARM_THRESHOLD = 0.05f;

    public void run() throws MaintenanceServiceException {

        try {

            Float memoryThreshold =  settingsService.getFloatValue("system.product.free.memory.threshold", 0.1f);
            Runtime runtime = Runtime.getRuntime();
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            long usedMemory = totalMemory - freeMemory;
            long maxMemory = runtime.maxMemory();

            // The ratio is measured against maxMemory, not totalMemory, so heap the JVM has not
            // yet claimed counts as free; 600 MB used of a 1000 MB max gives 0.4.
            double freeMemoryRatio = 1d - (double) usedMemory / maxMemory;

            alerter.l7info("services.maintenance.check.jvm.memory.start", usedMemory, maxMemory, totalMemory, freeMemory, freeMemoryRatio, memoryThreshold);
            // Between the threshold and the threshold plus 0.05 nothing changes, so a value
            // hovering near the limit does not flip the alarm. With a threshold of 0.1, a ratio of
            // 0.08 raises the alarm, 0.12 leaves it as it is, and 0.16 dismisses it.
            if(freeMemoryRatio < memoryThreshold) {
                alerter.alarmWarning(EventConstants.SOURCE.MAINTENANCE, new EventError196());
                // The thread dump is written on every run that finds the ratio below the
                // threshold, not only on the first one.
                logRunningThreads();
            } else if (freeMemoryRatio > (memoryThreshold + DISMISSED_ALARM_THRESHOLD)) {
                alerter.dismissAlarmsWithName(EventError196.class);
            }
        } catch(Throwable t) {
            throw new MaintenanceServiceException(t);
        }
    }

    /**
     * Collects the dump in memory, closing the PrintStream before reading so all of the text has
     * been flushed, then logs it as one warning. Any failure is only logged, so the memory check
     * that called this still completes.
     */
    protected void logRunningThreads() {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (PrintStream stream = new PrintStream(baos, true)) {
                ThreadUtils.dumpStackForRunningThreads(
                        stream,
                        "com.product",
                        RenderingUtils::prettyDuration,
                        RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat9()));
            }
            alerter.l7warn("services.maintenance.check.jvm.memory.threads", baos.toString());
        } catch(Throwable t) {
            alerter.error(t);
        }
    }

}
