/*
 * On Windows, and only while a setting enables it, writes an Application event log entry for each
 * failed, stopped or succeeded job execution by running the eventcreate command. Startup reads the
 * setting as the master system and registers this instance with the alerter. Later setting changes
 * made in the master tenant flip the same volatile flag. Each job event maps to an event ID and
 * type, then queues a task that starts eventcreate, reads its output to the end and waits for it
 * to exit.
 */
package com.company.product.services.util.expert.windows;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.OsUtils;

import java.io.InputStream;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class WindowsEventLogIntegration {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Written by initialize and read by createJobExecutionEvent, which may run on different
     * threads; volatile makes a new value visible to later job events without locking.
     */
    private volatile boolean useIntegration = false;

    /**
     * Passed as the /id event ID, while the /t type is ERROR for failures (100), WARNING for stops
     * (101) and SUCCESS for successes (102).
     */
    private static final int EVENT_JOB_FAILED = 100;
    private static final int EVENT_JOB_STOPPED = 101;
    private static final int EVENT_JOB_SUCCEEDED = 102;
    private static final String EVENT_TYPE_ERROR = "ERROR";
    private static final String EVENT_TYPE_WARNING = "WARNING";
    private static final String EVENT_TYPE_SUCCESS = "SUCCESS";

    @PostConstruct
    private void init() {
        // On other systems it returns before reading the setting or registering with the alerter,
        // so the flag stays false.
        if (!OsUtils.isWindows()) {
            return;
        }
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                WindowsEventLogIntegration.this.initialize(settingsService.getBooleanValue("system.events.use.windows.event.integration", false));
            }
        }.runAsMasterSystemNoException();
        alerter.addListenersForInstance(this);
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!"system.events.use.windows.event.integration".equals(event.getName())) {
            return;
        }
        // The flag is shared by the whole process, so only a change made in the master tenant's
        // context applies.
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }
        // Boolean.valueOf yields true only for the text true in any case; null or any other value
        // turns the integration off.
        initialize(Boolean.valueOf(event.getNewValue()));
    }

    private void initialize(final Boolean enable) {
        alerter.l7info(enable ? "services.expert.windows.event.enabled" : "services.expert.windows.event.disabled");
        useIntegration = enable;
    }

    @EventListener
    private void onJobExecutionFailed(JobExecutionFailedEvent event) {
        createJobExecutionEvent(event, event.getJobId(), EVENT_JOB_FAILED, EVENT_TYPE_ERROR);
    }

    @EventListener
    private void onJobExecutionSucceeded(JobExecutionSucceededEvent event) {
        createJobExecutionEvent(event, event.getJobId(), EVENT_JOB_SUCCEEDED, EVENT_TYPE_SUCCESS);
    }

    @EventListener
    private void onJobExecutionStopped(JobExecutionStoppedEvent event) {
        createJobExecutionEvent(event, event.getJobId(), EVENT_JOB_STOPPED, EVENT_TYPE_WARNING);
    }

    private void createJobExecutionEvent(final AbstractJobEvent event, final Long jobId, final int code, final String type) {
        if (!useIntegration) {
            return;
        }
        taskExecutorService.queue(Lang.get("services.expert.windows.event.task.name", jobId), BasicAccountInfo.createMasterSystem(), factory -> {
            try {
                // Double quotes become single quotes, so Job "Daily" failed is passed as Job
                // 'Daily' failed; a null description reaches the command as the text null through
                // String.valueOf.
                final String description = escapeText(event.getDescription());
                // Arguments go to the process as separate strings rather than through a shell;
                // stderr is merged into stdout so draining one stream covers both.
                final Process process = new ProcessBuilder("eventcreate", "/l", "APPLICATION", "/so", "JOB", "/t", type,
                        "/id", String.valueOf(code), "/d", String.valueOf(description))
                        .redirectErrorStream(true)
                        .start();
                // Reading the output to end of stream before waitFor keeps the child from blocking
                // on a full pipe buffer.
                drainOutput(process);
                process.waitFor();
            } catch (final Throwable t) {
                alerter.error(t);
            }
        });
    }

    private void drainOutput(final Process process) throws Exception {
        try (InputStream output = process.getInputStream()) {
            final byte[] buffer = new byte[1024];
            int read;
            do {
                read = output.read(buffer);
            } while (read != -1);
        }
    }

    private String escapeText(final String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.replace("\"", "'");
    }
}
