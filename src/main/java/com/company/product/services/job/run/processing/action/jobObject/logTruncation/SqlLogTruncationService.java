/*
 * Runs a SQL log-truncation script on a VM through ScriptExecution and turns its outcome into
 * alarms. truncate creates a working folder on the guest, and truncateAction uploads three bundled
 * resources, starts the batch file and copies the guest log into the log-truncation alerter's INFO
 * stream. The exit code and the log length then decide success. Failed outcomes go to
 * processLogTruncationScriptExitCode, which maps known exit codes to EventError104 or
 * EventError105 alarms. The folder is deleted and progress is set to 100 whether the run
 * succeeded, failed or threw.
 */
package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError104;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SqlLogTruncationService {
    @Autowired
    @Qualifier("GeneralScriptExecution")
    private ScriptExecution scriptExecution;

    /**
     * Gets the downloaded script log and the exit-code summary line, while the alerter below gets
     * status messages and alarms.
     */
    @Autowired
    @Qualifier("AlerterLogTruncation")
    private Alerter alerterSql;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    private static final String SQL_RESOURCE_BASE_FOLDER = "scripting/sql/";
    private static final String TRUNCATE_SCRIPT_RESOURCE = SQL_RESOURCE_BASE_FOLDER + "truncate.ps1";
    private static final String TRUNCATE32_SCRIPT_RESOURCE =  SQL_RESOURCE_BASE_FOLDER + "truncate32bit.ps1";
    private static final String TRUNCATE_BAT_RESOURCE =  SQL_RESOURCE_BASE_FOLDER + "truncate.bat";

    /**
     * Windows path on the guest that holds every uploaded file and the log; truncate deletes it
     * after each attempt.
     */
    private static final String TRUNCATION_BASE_FOLDER = "c:\\acme_sql\\";
    private static final String TRUNCATE_BAT = TRUNCATION_BASE_FOLDER + "truncate.bat";
    private static final String TRUNCATE_SCRIPT = TRUNCATION_BASE_FOLDER + "truncate.ps1";
    private static final String TRUNCATE32_SCRIPT = TRUNCATION_BASE_FOLDER + "truncate32bit.ps1";
    /**
     * Not uploaded; it is read back from the guest after the batch file ends.
     */
    private static final String TRUNCATE_LOG = TRUNCATION_BASE_FOLDER + "truncate.log";

    private final static String ACTION_NAME = Lang.get("services.job.scripting.sql.title");

    /**
     * Returns true only when the script exits 0 and leaves a non-empty log. An exception from
     * init, createFolder or truncateAction is passed to processException and false is returned
     * instead of the exception.
     */
    public boolean truncate(Identifiable vm, Identifiable credential, ProgressListener progressListener, JobObjectRunContext jobObjectRunContext) throws Exception {
        boolean success;

        try {
            alerter.l7info("services.job.scripting.sql.run.truncation", vm.getName());
            // init is called before any other scriptExecution call in this method.
            scriptExecution.init(vm, jobObjectRunContext);

            scriptExecution.createFolder(vm, credential, TRUNCATION_BASE_FOLDER);
            success = truncateAction(vm, credential, progressListener);
        } catch (Exception e) {
            scriptExecution.processException(vm, e, ACTION_NAME);
            return false;
        } finally {
            // Deletion also runs when createFolder or the script failed. Its errors are swallowed
            // so they cannot replace the result or the exception path.
            try {
                scriptExecution.deleteFolder(vm, credential, TRUNCATION_BASE_FOLDER);
            } catch (Exception ignore) {
            }

            // Progress reaches 100 on success, failure and exception alike.
            progressListener.report(100);
        }

        return success;
    }

    /**
     * Uploads the two PowerShell scripts and the batch file, each stream closed by
     * try-with-resources, then starts only the batch file and reads back its log.
     */
    private boolean truncateAction(Identifiable vm, Identifiable credential, ProgressListener progressListener) throws Exception {
        try (InputStream truncateScriptStream = StreamUtils.getResourceAsStream(TRUNCATE_SCRIPT_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, truncateScriptStream, TRUNCATE_SCRIPT);
        }

        try (InputStream truncate32ScriptStream = StreamUtils.getResourceAsStream(TRUNCATE32_SCRIPT_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, truncate32ScriptStream, TRUNCATE32_SCRIPT);
        }

        try (InputStream truncateBatStream = StreamUtils.getResourceAsStream(TRUNCATE_BAT_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, truncateBatStream, TRUNCATE_BAT);
        }

        // Started with an empty argument string; the exit code may be null, which the check below
        // handles.
        Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, TRUNCATE_BAT, "", progressListener);

        // Stays 0 if the download fails, and a length of 0 is treated as a failed truncation.
        int logsLength = 0;
        try {
            // The guest log is written into alerterSql's INFO-severity stream. Any Throwable while
            // downloading or closing is ignored, so a failed download leaves logsLength at 0.
            try (OutputStream logStream = alerterSql.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
                logsLength = scriptExecution.downloadFileToStream(vm, credential, TRUNCATE_LOG, logStream);
            }
        } catch (Throwable ignore) {
        }

        alerterSql.l7info("services.job.scripting.sql.truncation", exitCode, logsLength);

        // Examples: exit 0 with a log of length 512 returns true; exit 0 with an empty log returns
        // false and raises the free-space alarm; exit 3 returns false with the connection alarm; a
        // null exit code with a non-empty log returns false and raises no alarm, because null maps
        // to 0 and the log is not empty.
        if (exitCode == null || exitCode != 0  || logsLength == 0) {
            processLogTruncationScriptExitCode(exitCode, vm, logsLength);
            return false;
        }
        return true;
    }

    private void processLogTruncationScriptExitCode(Integer exitCode, Identifiable vm, int logsLength) {
        String vmName = vm.getName();
        // Maps null to 0 because a switch on a null Integer would throw NullPointerException while
        // unboxing.
        exitCode = exitCode == null ? 0 : exitCode;
        // Codes with no case, such as 1, 9, values above 10 or negatives, raise no alarm, yet
        // truncateAction still returns false.
        switch (exitCode) {
            case 0: {
                // Unlike the other cases, this alarm is raised under EventConstants.SOURCE.JOB
                // rather than JOB_EXECUTION.
                if (logsLength == 0) {
                    //exit code 0 and there is no logs written to file : error about absent free space
                    alerter.alarmError(
                            EventConstants.SOURCE.JOB,
                            new EventError105(
                                    ACTION_NAME,
                                    vmName,
                                    Lang.get("notification.error105.reason.free.space")
                            )
                    );
                }

                //logsLength > 0 : success - no action

                break;
            }
            case 2: {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(
                                ACTION_NAME,
                                vmName,
                                Lang.get("notification.error105.reason.sqlserver.not.found")
                        )
                );

                break;
            }
            case 3: {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(
                                ACTION_NAME,
                                vmName,
                                Lang.get("notification.error105.reason.connection")
                        )
                );

                break;
            }
            // Codes 4, 6 and 8 raise EventError104, while 2, 3, 5, 7 and 10 raise EventError105,
            // each with the reason text named by its message key.
            case 4: {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError104(
                                ACTION_NAME,
                                vmName,
                                Lang.get("notification.error104.reason.connection")
                        )
                );

                break;
            }
            case 5: {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(
                                ACTION_NAME,
                                vmName,
                                Lang.get("notification.error105.reason.sql.version")
                        )
                );

                break;
            }

            case 6: {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError104(
                                ACTION_NAME,
                                vmName,
                                Lang.get("notification.error104.reason.sql.version")
                        )
                );

                break;
            }

            case 7: {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(
                                ACTION_NAME,
                                vmName,
                                Lang.get("notification.error105.reason.sql.permission")
                        )
                );

                break;
            }

            case 8: {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError104(
                                ACTION_NAME,
                                vmName,
                                Lang.get("notification.error104.reason.sql.permission")
                        )
                );

                break;
            }

            case 10: {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(
                                ACTION_NAME,
                                vmName,
                                Lang.get("notification.error105.reason.powershell.version")
                        )
                );

                break;
            }
        }
    }
}
