/*
 * Runs Exchange log truncation inside a guest VM in three phases: preTruncation, truncate and
 * cleanup. Each phase uploads a batch file and a PowerShell script from classpath resources into a
 * guest folder, starts the batch file through the injected ScriptExecution, and streams the guest
 * log file into the log-truncation alerter. Pre-truncation and truncation succeed only when the
 * exit code is 0 and the downloaded log is non-empty. Otherwise processLogTruncationScriptExitCode
 * maps the code to a job alarm. Every phase deletes the guest folder when it finishes, whatever
 * the outcome.
 */
package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.hypervisors.shared.vmware.event.EventError110;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError104;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError109;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance, so the ScriptExecution initialized
 * in one caller's run is not shared with another's.
 */
@Component
@Scope("prototype")
public class ExchangeLogTruncationService {

    @Autowired
    @Qualifier("GeneralScriptExecution")
    private ScriptExecution scriptExecution;

    @Autowired
    @Qualifier("AlerterLogTruncation")
    private Alerter alerterExchange;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    private static final String EXCHANGE_RESOURCE_BASE_FOLDER = "scripting/exchange/";

    /**
     * Guest-side working folder. It is created at the start of each phase, and all uploaded
     * scripts and their logs live in it until it is deleted in the finally blocks.
     */
    private static final String TRUNCATION_BASE_FOLDER = "c:\\example_exchange\\";
    private static final String PRETRUNCATE_SCRIPT = TRUNCATION_BASE_FOLDER + "pretruncate.ps1";
    private static final String PRETRUNCATE_BAT = TRUNCATION_BASE_FOLDER + "pretruncate.bat";
    private static final String PRETRUNCATE_LOG = TRUNCATION_BASE_FOLDER + "pretruncate.log";

    private static final String TRUNCATE_SCRIPT = TRUNCATION_BASE_FOLDER + "truncate.ps1";
    private static final String TRUNCATE_BAT = TRUNCATION_BASE_FOLDER + "truncate.bat";
    private static final String TRUNCATE_LOG = TRUNCATION_BASE_FOLDER + "truncate.log";
    private static final String TRUNCATE_ERROR = TRUNCATION_BASE_FOLDER + "truncate_error.log";

    private static final String CLEANUP_SCRIPT = TRUNCATION_BASE_FOLDER + "cleanup.ps1";
    private static final String CLEANUP_BAT = TRUNCATION_BASE_FOLDER + "cleanup.bat";
    private static final String CLEANUP_LOG = TRUNCATION_BASE_FOLDER + "cleanup.log";

    private static final String PRETRUNCATE_BAT_RESOURCE = EXCHANGE_RESOURCE_BASE_FOLDER + "pretruncate.bat";
    private static final String PRETRUNCATE_SCRIPT_RESOURCE = EXCHANGE_RESOURCE_BASE_FOLDER + "pretruncate.ps1";
    private static final String TRUNCATE_BAT_RESOURCE = EXCHANGE_RESOURCE_BASE_FOLDER + "truncate.bat";
    private static final String TRUNCATE_SCRIPT_RESOURCE = EXCHANGE_RESOURCE_BASE_FOLDER + "truncate.ps1";
    private static final String CLEANUP_BAT_RESOURCE = EXCHANGE_RESOURCE_BASE_FOLDER + "cleanup.bat";
    private static final String CLEANUP_SCRIPT_RESOURCE = EXCHANGE_RESOURCE_BASE_FOLDER + "cleanup.ps1";

    /**
     * Resolved once, when the class is initialized, and passed as the action name to every alarm
     * and to processException.
     */
    private static final String ACTION_NAME = Lang.get("services.job.scripting.exchange.title");
    /**
     * Marker searched for in the truncation error file when the exit code is 8. The text after it
     * is taken as the list of failed databases.
     */
    private static final String PARTICULAR_FAILURE = "Log truncation has failed for one or more databases: ";

    /**
     * Returns true only if pre-truncation ran with exit code 0 and produced a non-empty log. Any
     * exception goes to processException and yields false instead of propagating. Whatever the
     * outcome, the finally block tries to delete the guest folder, ignoring failures, and reports
     * 100 percent progress.
     */
    public boolean preTruncation(Identifiable sourceVm,
                                 Identifiable source,
                                 ProgressListener progressListener,
                                 JobObjectRunContext jobObjectRunContext) throws Exception {
        boolean execResult = false;
        try {
            alerter.l7info("services.job.scripting.exchange.run.pre.truncation", sourceVm.getName());
            // init is called before any other ScriptExecution use in this phase, and createFolder
            // must precede the uploads that write into the folder.
            this.scriptExecution.init(sourceVm, jobObjectRunContext);
            scriptExecution.createFolder(sourceVm, source, TRUNCATION_BASE_FOLDER);
            execResult = preTruncationAction(sourceVm, source, progressListener);
        } catch (Exception e) {
            this.scriptExecution.processException(sourceVm, e, ACTION_NAME);
            return false;
        } finally {
            try {
                scriptExecution.deleteFolder(sourceVm, source, TRUNCATION_BASE_FOLDER);
            } catch (Exception ignore) {
            }
            progressListener.report(100);
        }
        return execResult;
    }

    private boolean preTruncationAction(Identifiable sourceVm, Identifiable source,
                                        ProgressListener progressListener) throws Exception {
        Integer scriptExitCode;
        int logsLength = 0;
        // The resources are streamed straight to the guest, with each stream closed by
        // try-with-resources right after its upload.
        try (InputStream inputStream = StreamUtils.getResourceAsStream(PRETRUNCATE_BAT_RESOURCE)) {        // upload script
            scriptExecution.uploadFile(sourceVm, source, inputStream, PRETRUNCATE_BAT);
        }
        try (InputStream inputStream = StreamUtils.getResourceAsStream(PRETRUNCATE_SCRIPT_RESOURCE)) {
            scriptExecution.uploadFile(sourceVm, source, inputStream, PRETRUNCATE_SCRIPT);
        }
        // The exit code is an Integer and may be null. A null code is treated as a failure by the
        // check below.
        scriptExitCode = scriptExecution.startProgramInGuest(sourceVm, source, PRETRUNCATE_BAT,
                "", progressListener);
        // Any failure while fetching the log, including a missing file, is swallowed and leaves
        // logsLength at 0. The check below then reports the phase as failed.
        try {
            try (OutputStream outputStream = alerterExchange.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
                logsLength = scriptExecution.downloadFileToStream(sourceVm, source, PRETRUNCATE_LOG, outputStream);
            }
        } catch (Throwable ignored) {
        }

        alerterExchange.l7info("services.job.scripting.exchange.pretruncation", scriptExitCode, logsLength);
        // Example: exit code 0 with 512 bytes of log passes. Exit code 0 with an empty log fails
        // and raises the free-space alarm through case 0.
        if (scriptExitCode == null || scriptExitCode != 0 || logsLength == 0) {
            // Pre-truncation passes an empty reason, so exit code 1 gives an alarm with blank
            // text, and case 8 finds no database list.
            processLogTruncationScriptExitCode(scriptExitCode, sourceVm, "", logsLength);
            return false;
        }
        return true;
    }

    /**
     * Same control flow as preTruncation: init, create the folder, run, and in finally delete the
     * folder and report 100 percent. Exceptions become processException plus false.
     */
    public boolean truncate(Identifiable sourceVm,
                            Identifiable source,
                            ProgressListener progressListener,
                            JobObjectRunContext jobObjectRunContext) throws Exception {
        boolean execResult = false;
        try {
            alerter.l7info("services.job.scripting.exchange.run.truncation", sourceVm.getName());
            this.scriptExecution.init(sourceVm, jobObjectRunContext);
            scriptExecution.createFolder(sourceVm, source, TRUNCATION_BASE_FOLDER);
            execResult = truncateAction(sourceVm, source, progressListener);
        } catch (Exception e) {
            this.scriptExecution.processException(sourceVm, e, ACTION_NAME);
            return false;
        } finally {
            try {
                scriptExecution.deleteFolder(sourceVm, source, TRUNCATION_BASE_FOLDER);
            } catch (Exception ignore) {
            }
            progressListener.report(100);
        }
        return execResult;
    }

    /**
     * The script bodies are read fully into strings and uploaded with the String overload of
     * uploadFile. The script is uploaded before the batch file that starts it.
     */
    private boolean truncateAction(Identifiable sourceVm, Identifiable source, ProgressListener progressListener) throws Exception {
        Integer scriptExitCode;
        int logsLength;
        String scriptBody = StreamUtils.readResourceAsString(TRUNCATE_SCRIPT_RESOURCE);
        String batBody = StreamUtils.readResourceAsString(TRUNCATE_BAT_RESOURCE);
        scriptExecution.uploadFile(sourceVm, source, scriptBody, TRUNCATE_SCRIPT);
        scriptExecution.uploadFile(sourceVm, source, batBody, TRUNCATE_BAT);
        scriptExitCode = scriptExecution.startProgramInGuest(sourceVm, source, TRUNCATE_BAT,
                "", progressListener);
        // Unlike the other two phases, a failure to download the log is not caught here. It
        // propagates to truncate, which sends it to processException and returns false.
        try (OutputStream outputStream = alerterExchange.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
            logsLength = scriptExecution.downloadFileToStream(sourceVm, source, TRUNCATE_LOG, outputStream);
        }

        alerterExchange.l7info("services.job.scripting.exchange.truncation", scriptExitCode, logsLength);
        // On failure, truncate_error.log is read as the reason text. If reading it fails, the
        // reason stays empty and the alarm is still raised.
        if (scriptExitCode == null || scriptExitCode != 0 || logsLength == 0) {
            String reason = "";
            try {
                reason = scriptExecution.downloadFile(sourceVm, source, TRUNCATE_ERROR);
            } catch (Exception ignore) {
            }
            processLogTruncationScriptExitCode(scriptExitCode, sourceVm, reason, logsLength);
            return false;
        }
        return true;
    }

    /**
     * Logs errors through the jobs alerter instead of propagating them, and always tries to delete
     * the guest folder afterwards. Unlike preTruncation and truncate, this method calls no init
     * before using scriptExecution. It ignores the boolean cleanupAction returns.
     */
    public void cleanup(Identifiable sourceVm,
                        Identifiable source,
                        ProgressListener progressListener,
                        boolean jobStoppedOrFailed) {
        alerter.l7info("services.job.scripting.exchange.run.cleanup", sourceVm.getName());
        try {
            cleanupAction(sourceVm, source, progressListener);
        } catch (Exception e) {
            alerter.error(e);
        } finally {
            try {
                scriptExecution.deleteFolder(sourceVm, source, TRUNCATION_BASE_FOLDER);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Recreates the working folder, because the earlier phases delete it in their finally blocks.
     * It then uploads and runs the cleanup scripts and streams cleanup.log to the log-truncation
     * alerter.
     */
    private boolean cleanupAction(Identifiable sourceVm, Identifiable source, ProgressListener progressListener) throws Exception {
        Integer scriptExitCode;
        int logsLength = 0;
        String scriptBody = StreamUtils.readResourceAsString(CLEANUP_SCRIPT_RESOURCE);
        String batBody = StreamUtils.readResourceAsString(CLEANUP_BAT_RESOURCE);
        // Any Throwable from createFolder is swallowed, so the uploads are attempted even if the
        // folder could not be created.
        try {
            scriptExecution.createFolder(sourceVm, source, TRUNCATION_BASE_FOLDER);
        } catch (Throwable ignore) {
        }
        scriptExecution.uploadFile(sourceVm, source, scriptBody, CLEANUP_SCRIPT);
        scriptExecution.uploadFile(sourceVm, source, batBody, CLEANUP_BAT);
        scriptExitCode = scriptExecution.startProgramInGuest(sourceVm, source, CLEANUP_BAT, "", progressListener);
        // As in pre-truncation, log download failures are ignored and only affect the logged
        // length, not the returned result.
        try {
            try (OutputStream outputStream = alerterExchange.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
                logsLength = scriptExecution.downloadFileToStream(sourceVm, source, CLEANUP_LOG, outputStream);
            }
        } catch (Throwable ignored) {
        }

        alerterExchange.l7info("services.job.scripting.exchange.cleanup", scriptExitCode, logsLength);
        return scriptExitCode == 0;
    }

    /**
     * Turns a failed script result into exactly one alarm, or none. Codes 8 and 9 raise warnings
     * carrying EventError104. Code 3 raises EventError109, code 10 raises EventError110, and the
     * other handled codes raise errors carrying EventError105. Codes 1 to 4 use
     * SOURCE.JOB_EXECUTION, while codes 0 and 5 to 11 use SOURCE.JOB.
     */
    private void processLogTruncationScriptExitCode(Integer scriptExitCode, Identifiable sourceVm, String reason,
                                                    int logsLength) {
        String sourceName = sourceVm.getName();
        // A null exit code is folded into 0, so it alarms only when the log was also empty. With a
        // non-empty log, nothing is raised, although the caller still returns false.
        if (scriptExitCode == null) {
            scriptExitCode = 0;
        }
        // Codes outside 0 to 11, for example 12 or -1, match no case and raise no alarm.
        switch (scriptExitCode) {
            // Exit code 0 only reaches here with an empty log. That case is reported with the same
            // free-space reason as code 5.
            case 0:
                if (logsLength == 0) {
                    alerter.alarmError(EventConstants.SOURCE.JOB,
                            new EventError105(ACTION_NAME,
                                            sourceName,
                                            Lang.get("notification.error105.reason.free.space")
                                    )
                    );
                }
                break;
            // The reason text comes straight from the guest error file, so it is blank for
            // pre-truncation and whenever that file could not be read.
            case 1:
                // general error
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(ACTION_NAME,
                                        sourceName,
                                        reason
                                )
                );
                break;
            case 2:
                // supplied EDB file is on circular log
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(ACTION_NAME,
                                        sourceName,
                                        Lang.get("notification.error105.reason.circular")
                                )
                );
                break;
            // Carries only the action and source names, with no reason text.
            case 3:
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError109(ACTION_NAME,
                                        sourceName
                                )
                );
                break;
            case 4:
                // exchange products are not installed on source machine
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(ACTION_NAME,
                                        sourceName,
                                        Lang.get("notification.error105.reason.exchange")
                                )
                );
                break;
            case 5:
                // not enough free space
                alerter.alarmError(EventConstants.SOURCE.JOB,
                        new EventError105(ACTION_NAME,
                                        sourceName,
                                        Lang.get("notification.error105.reason.free.space")
                                )
                );
                break;
            case 6:
                // not found EDB file
                alerter.alarmError(EventConstants.SOURCE.JOB,
                        new EventError105(ACTION_NAME,
                                        sourceName,
                                        Lang.get("notification.error105.reason.not.found")
                                )
                );
                break;
            case 7:
                // failed to launch script
                alerter.alarmError(EventConstants.SOURCE.JOB,
                        new EventError105(ACTION_NAME,
                                        sourceName,
                                        Lang.get("notification.error105.reason.script.failure")
                                )
                );
                break;
            case 8:
                // truncation for some databases (particular failure)
                String dbs = "";
                if (reason.contains(PARTICULAR_FAILURE)) {
                    dbs = reason.substring(reason.indexOf(PARTICULAR_FAILURE) + PARTICULAR_FAILURE.length());
                }
                alerter.alarmWarning(EventConstants.SOURCE.JOB,
                        new EventError104(ACTION_NAME,
                                        sourceName,
                                        Lang.get("notification.error104.reason.failure", dbs.trim())
                                )
                );
                break;
            // A warning rather than an error, using the error104 circular reason key. Code 2 uses
            // the error105 circular key instead, as an error.
            case 9:
                alerter.alarmWarning(EventConstants.SOURCE.JOB,
                        new EventError104(ACTION_NAME,
                                        sourceName,
                                        Lang.get("notification.error104.reason.circular")
                                )
                );
                break;
            case 10:
                // Error 110: Log truncation failed: Guest OS does not have the required PowerShell version
                alerter.alarmError(EventConstants.SOURCE.JOB,
                        new EventError110(ACTION_NAME,
                                        sourceName,
                                        Lang.get("notification.error110.reason.powershell")
                                )
                );
                break;
            case 11:
                //Error 105:Log truncation failed: Version of the installed Microsoft Exchange Server is not currently supported.
                alerter.alarmError(EventConstants.SOURCE.JOB,
                        new EventError105(ACTION_NAME,
                                        sourceName,
                                        Lang.get("notification.error105.reason.not.supported.version")
                                )
                );
                break;
        }

    }
}
