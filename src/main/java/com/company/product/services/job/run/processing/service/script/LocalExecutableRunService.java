/*
 * Starts a command line through cmd.exe on Windows and /bin/sh elsewhere, discards its standard
 * output and reads its error output until the process ends. run waits unless the request is
 * asynchronous. It sends a non-zero exit or a start failure to failure, which either fails the
 * response with an error alarm or lets it pass with a warning alarm. runLocalScript is the plain
 * form: it waits and reports only whether the exit code was 0.
 */
package com.company.product.services.job.run.processing.service.script;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.service.script.call.RunLocalProcessRequest;
import com.company.product.services.job.run.processing.service.script.call.RunLocalProcessResponse;
import com.company.product.services.job.run.processing.service.script.events.JobActionFailureSkippedAlarm;
import com.company.product.services.job.run.processing.service.script.events.JobPostActionFailedAlarm;
import com.company.product.services.job.run.processing.service.script.events.JobPreActionFailedAlarm;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Runs the scripts of the jobs as processes of this server: the pre-job and post-job commands, and
 * the scripts of site recovery actions. A command line goes through the system shell.
 */
@Service
public class LocalExecutableRunService {

    private static final int SUCCESS_EXIT_VALUE = 0;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * An asynchronous request only starts the process. Otherwise the run waits for it: a non-zero
     * exit fails the request when it fails on error, else the failure is only raised as an alarm.
     */
    public RunLocalProcessResponse run(AsyncSupportedRequest asyncRequest) {
        final RunLocalProcessRequest request = (RunLocalProcessRequest) asyncRequest;
        final RunLocalProcessResponse response = new RunLocalProcessResponse();
        final String commandLine = request.getCommandLine();
        try {
            alerter.l7info(Options.prefixedBy(request.getJob()), "services.jobrunner.job.action.executable.start", commandLine, request.isAsync());
            final Process process = start(commandLine);
            if (request.isAsync()) {
                // The waiting thread drains the error output until the process ends. Its result is
                // dropped, and the response is OK as soon as the process has started.
                new Thread(() -> waitFor(process), "LocalExecutable").start();
                response.ok();
                return response;
            }
            final ProcessResult result = waitFor(process);
            alerter.l7info(Options.prefixedBy(request.getJob()), "services.jobrunner.job.action.executable.done", commandLine, result.exitCode);
            if (result.exitCode == SUCCESS_EXIT_VALUE) {
                response.ok();
                return response;
            }
            final String reason = Lang.get("services.jobrunner.job.action.executable.exit.code", commandLine, result.exitCode);
            // The exit code goes into the reason; for example, exit 2 gives the exit-code message
            // with 2. The collected error output is passed on to the alarm.
            return failure(request, response, reason, result.errorOutput);
        } catch (Throwable t) {
            alerter.error(t);
            // Start failures and other throwables have no error output, so the alarm gets null for
            // it.
            return failure(request, response, Lang.get("services.jobrunner.job.action.executable.failed", commandLine, t.getMessage()), null);
        }
    }

    /**
     * Runs the script and waits for it; true when it exits with 0.
     */
    public boolean runLocalScript(String path) throws IOException, InterruptedException {
        final ProcessResult result = waitFor(start(path));
        alerter.l7info("services.jobrunner.job.action.executable.done", path, result.exitCode);
        return result.exitCode == SUCCESS_EXIT_VALUE;
    }

    private RunLocalProcessResponse failure(RunLocalProcessRequest request, RunLocalProcessResponse response, String reason, String errorOutput) {
        final String actionName = request.getCommandLine();
        // The pre-job flag only chooses the type of the error alarm. It matters only when the
        // request fails on error.
        if (request.getFailOnError()) {
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, request.getIsPreJob()
                    ? new JobPreActionFailedAlarm(request.getJob(), actionName, reason, errorOutput)
                    : new JobPostActionFailedAlarm(request.getJob(), actionName, reason, errorOutput));
            response.failed(reason);
        } else {
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION,
                    new JobActionFailureSkippedAlarm(request.getJob(), actionName, reason, errorOutput));
            response.ok();
        }
        return response;
    }

    private static Process start(String commandLine) throws IOException {
        final ProcessBuilder builder = SystemUtils.IS_OS_WINDOWS
                ? new ProcessBuilder("cmd.exe", "/c", commandLine)
                : new ProcessBuilder("/bin/sh", "-c", commandLine);
        // Standard output is discarded so it never has to be read. Standard error stays piped for
        // waitFor.
        return builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    private static ProcessResult waitFor(Process process) {
        try (InputStream errors = process.getErrorStream()) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads the error stream to its end before waiting, so a process that writes much to
            // standard error does not block on a full pipe.
            errors.transferTo(buffer);
            return new ProcessResult(process.waitFor(), buffer.toString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag and destroys the process. The -1 exit code then counts
            // as a failure for both callers.
            Thread.currentThread().interrupt();
            process.destroy();
            return new ProcessResult(-1, null);
        } catch (IOException e) {
            // A read failure also gives -1, with the read error's message as the error output.
            return new ProcessResult(-1, e.getMessage());
        }
    }

    /**
     * The exit code and collected error output of one process; -1 stands for an interrupted or
     * unreadable run.
     */
    private static class ProcessResult {
        private final int exitCode;
        private final String errorOutput;

        private ProcessResult(int exitCode, String errorOutput) {
            this.exitCode = exitCode;
            this.errorOutput = errorOutput;
        }
    }
}
