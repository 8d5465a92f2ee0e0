/*
 * Restarts the services in stages. It publishes the REBOOTING state, then asks each running
 * activity to stop through the integration for its type. If every stop call succeeds, it queues a
 * background task that copies a platform-specific restart script from the classpath into the temp
 * directory and runs it. Progress and outcome go into one static RebootStateHolder guarded by a
 * static lock, so every instance shares the same state, and getRebootState hands out copies of it.
 * If activities cannot be stopped, the state ends as STOP_RUNNING_ACTIVITIES_FAILED along with the
 * names still running; any other failure ends it as FAILED with the exception message.
 */
package com.company.product.services.reboot.core.operation;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.facade.integration.ActivityFacadeIntegration;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.reboot.core.RebootServiceException;
import com.company.product.services.reboot.core.dto.RebootStateHolder;
import com.company.product.services.reboot.core.dto.RebootStateHolder.STATE;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RebootOperation {

    @Qualifier("AlerterMain")
    private final Alerter alerter;

    private final GenericResolver gr;
    private final IntegrationLocatorService integrationLocatorService;
    private final TaskExecutorService taskExecutorService;
    /**
     * Passed to Thread.sleep, which takes milliseconds.
     */
    private static final int REBOOT_DELAY = 3;
    /**
     * Milliseconds to sleep in multitenancy mode after REBOOTING is published and before
     * activities are stopped.
     */
    private static final int TIMEOUT_WAIT_CHANGE_STATE = 5000;
    /**
     * One listener for the range 0 to 100, shared by every run. The same object is stored in the
     * state holder, and the holder's copies share it too, so anyone reading state sees the live
     * progress value.
     */
    private final ProgressListener progressListener = ProgressListener.create(0, 100, null);

    private static final String RESOURCE_FOLDER = "scripting/reboot/";
    private static final String LINUX_REBOOT_SCRIPT = "restart_svcs.sh";
    /**
     * Read back by dumpLogFile after the Linux script returns.
     */
    public static final String LINUX_REBOOT_SCRIPT_LOG = "/tmp/nkv-install.log";
    private static final String WINDOW_REBOOT_SCRIPT = "restart_svcs.bat";

    /**
     * Because both the lock and the holder are static, every RebootOperation instance in the JVM
     * reads and writes the same state.
     */
    private static final Object STATE_LOCK = new Object();
    private static final RebootStateHolder REBOOT_STATE = RebootStateHolder.empty();

    /**
     * Progress is reported as 5 when REBOOTING is published, 10 before activities are stopped, 30
     * after, and 100 only on failure paths. On success the state stays REBOOTING at 30, because
     * the queued task updates the state only when it fails.
     */
    public void run() throws RebootServiceException {
        try {

            alerter.l7info("reboot.state.starting");

            progressListener.report(5);
            updateRebootState(STATE.REBOOTING, null, null, progressListener);

            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                Utils.sleepPeacefully(TIMEOUT_WAIT_CHANGE_STATE);
            }

            progressListener.report(10);

            boolean isStoppedAll = stopAllActivities();


            progressListener.report(30);

            // The RUNNING activities are queried again, so the names reported are the ones still
            // running after the stop attempt. For example, activities A and B give the joined text
            // A,B, which goes into the localized message along with the product support URL. run
            // then returns normally without throwing.
            if (!isStoppedAll) {
                List<String> activityNames = gr.getMultipleByAttribute(Activity.class, null, "status", Activity.STATUS.RUNNING)
                        .stream()
                        .map(Activity::getName)
                        .collect(Collectors.toList());
                String msg = Lang.get("reboot.cannot.stop.all.activities", String.join(",", activityNames), VersionService.getProductVersion().getSupportUrl());
                progressListener.report(100);
                updateRebootState(STATE.STOP_RUNNING_ACTIVITIES_FAILED, msg, activityNames, progressListener);
            } else {
                // The script runs on the task executor, so run returns and logs reboot.state.done
                // before the script has started. A failure in the script is recorded as FAILED in
                // the shared state only; it is never thrown to the caller.
                taskExecutorService.queue(Lang.get("reboot.start.rebooting.task"), BasicAccountInfo.create(), factory -> {
                    try {
                        java.lang.Thread.sleep(REBOOT_DELAY);

                        doReboot();

                    } catch (Throwable e) {
                        progressListener.report(100);
                        updateRebootState(STATE.FAILED, e.getMessage(), null, progressListener);
                    }

                });
            }


            // Logged once the task is queued or the stop failure is recorded, not when the restart
            // finishes.
            alerter.l7info("reboot.state.done");
        } catch (Throwable cause) {

            // Any exception in the steps above, including a failure to queue the task, sets FAILED
            // with progress 100 and is rethrown wrapped. Failures inside the queued task never
            // reach this catch.
            progressListener.report(100);
            updateRebootState(STATE.FAILED, cause.getMessage(), null, progressListener);


            throw new RebootServiceException(cause);
        }
    }

    /**
     * The copy is made under the lock, so the caller gets a consistent state, reason and activity
     * list even while another thread is updating them.
     */
    public RebootStateHolder getRebootState() {
        synchronized (STATE_LOCK) {
            return new RebootStateHolder(REBOOT_STATE);
        }
    }

    /**
     * All four fields are overwritten together under the lock, so passing null clears a failure
     * reason or activity list left by an earlier update.
     */
    private void updateRebootState(STATE state, @N String failureReason, @N List<String> runningActivities, @N ProgressListener progressListener) {
        synchronized (STATE_LOCK) {
            REBOOT_STATE
                    .setState(state)
                    .setFailureReason(failureReason)
                    .setRunningActivities(runningActivities)
                    .setProgressListener(progressListener)

            ;
        }
    }


    /**
     * Returns true only if the query and every stop call complete without throwing. The first
     * exception ends the loop and is logged, and any later activities are left alone. It does not
     * wait to confirm that the activities have actually stopped.
     */
    private boolean stopAllActivities() {
        boolean isStoppedAll = false;

        try {
            List<Activity> activities = gr.getMultipleByAttribute(Activity.class,
                    null,
                    "status", Activity.STATUS.RUNNING
            );

            alerter.l7info("reboot.running.activities.text", activities.size());

            for (Activity activity : activities) {

                // Skips null entries and activities whose status counts as not running.
                if (activity != null && !Activity.STATUS.NOT_RUNNING_STATUS.contains(activity.getStatus())) {
                    alerter.l7info("reboot.stopping.activity", activity.getName());

                    // The integration is looked up by activity type. If no integration is found,
                    // the stop call throws, and the catch below turns that into a false result.
                    integrationLocatorService.getIntegrations(ActivityFacadeIntegration.class)
                            .get(activity.getType())
                            .stop(activity.getId());

                }

            }
            isStoppedAll = true;

        } catch (Throwable t) {
            alerter.error(t.getMessage());
        }

        return isStoppedAll;

    }


    /**
     * Picks the .bat script on Windows and the .sh script otherwise. It copies the script from the
     * classpath resource folder into java.io.tmpdir under the same name, runs it, and always tries
     * to delete it afterwards.
     */
    private void doReboot() throws Exception {

        String script = OsUtils.isWindows() ? WINDOW_REBOOT_SCRIPT : LINUX_REBOOT_SCRIPT;


        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        File scriptTargetFile = null;
        try (InputStream scriptStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + script)) {

            scriptTargetFile = new File(tmpDir, script);

            FileUtils.copyInputStreamToFile(scriptStream, scriptTargetFile);

            alerter.l7info("reboot.execute.script", scriptTargetFile.getPath());


            // On Linux the script is made executable, run through /bin/sh, and its log is then
            // dumped; on any other OS it runs through cmd.exe /c.
            if (OsUtils.isLinux()) {

                executeCmd("chmod", "755", scriptTargetFile.getAbsolutePath());
                executeCmd("/bin/sh", scriptTargetFile.getAbsolutePath());
                dumpLogFile(LINUX_REBOOT_SCRIPT_LOG);
            } else {
                executeCmd("cmd.exe", "/c", scriptTargetFile.getAbsolutePath());
            }

        } finally {
            // scriptTargetFile is still null only if opening the resource failed. If the file
            // cannot be deleted right away, it is scheduled for deletion when the JVM exits.
            if (scriptTargetFile != null) {
                alerter.l7info("reboot.delete.script", scriptTargetFile.getPath());
                if (!scriptTargetFile.delete()) {
                    scriptTargetFile.deleteOnExit();
                }
            }
        }
    }

    /**
     * Best effort: a missing log file is skipped without notice, and a read error is logged rather
     * than thrown, so it cannot turn a finished script into a FAILED state.
     */
    private void dumpLogFile(String logFilePath) {
        try {
            File logFile = new File(logFilePath);
            if (!logFile.exists()) {
                return;
            }
            String logContents = org.apache.commons.io.FileUtils.readFileToString(logFile, StandardCharsets.UTF_8);

            alerter.l7info("reboot.script.log", logContents);

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Blocks until the process exits, with stderr merged into stdout and both passed through to
     * this JVM's own output. A nonzero exit code is only
     * logged and does not raise an error.
     */
    private void executeCmd(String... command) throws IOException, InterruptedException {

        // Output is inherited rather than piped to this JVM, so nothing here has to read the
        // stream and waitFor cannot stall on a full buffer.
        ProcessBuilder builder = new ProcessBuilder().command(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT);


        Process process = builder.start();
        int exitCode = process.waitFor();

        // The command is logged joined by spaces, for example chmod 755 followed by the script's
        // absolute path, together with its exit code.
        alerter.l7info("reboot.state.return.code", String.join(" ", command), exitCode);
    }

    /**
     * Dependencies are injected through the constructor, where the qualifier picks the AlerterMain
     * bean among the Alerter beans.
     */
    public RebootOperation(@Qualifier("AlerterMain") Alerter alerter, GenericResolver gr, IntegrationLocatorService integrationLocatorService, TaskExecutorService taskExecutorService) {
        this.alerter = alerter;
        this.gr = gr;
        this.integrationLocatorService = integrationLocatorService;
        this.taskExecutorService = taskExecutorService;
    }
}
