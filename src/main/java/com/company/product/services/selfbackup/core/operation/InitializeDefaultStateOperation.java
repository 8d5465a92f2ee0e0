/*
 * Creates the self-backup settings row on the first run and leaves existing settings alone. It
 * converts the service's default schedule to a daily schedule string, saves the defaults through
 * the resolver, and reports either the creation or any failure through the self-backup alerter.
 */
package com.company.product.services.selfbackup.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Stores the default self-backup settings when none exist yet: the default schedule, five
 * self-backups kept, no protection password, and only the repositories mapped as targets.
 */
@Component
public class InitializeDefaultStateOperation {

    public static final int DEFAULT_RETENTION = 5;

    @Autowired
    @Qualifier("AlerterSelfBackup")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SelfBackupService selfBackupService;

    public void run() {
        try {
            gr.write(() -> {
                // If any row already exists, even one, the callback returns before the save, so
                // this method never overwrites existing settings or adds a second row.
                if (!gr.getAll(SelfBackupOptions.class).isEmpty()) {
                    return;
                }
                gr.save(new SelfBackupOptions()
                        .setSchedule(ScheduleUtils.toDailyScheduleString(selfBackupService.getDefaultSchedule()))
                        .setRetention(DEFAULT_RETENTION)
                        .setAllRepositories(false)
                        .setIncludeFileIndexingData(false));
                alerter.l7info("services.selfbackup.options.default.created");
            });
        } catch (Throwable t) {
            // Failures are only reported and never rethrown, so the caller cannot tell whether the
            // row was created.
            alerter.error(t);
        }
    }
}
