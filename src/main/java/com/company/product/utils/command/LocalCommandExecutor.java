/*
 * Runs a request's command through sh -c on this machine while a background thread collects stdout
 * and stderr together. The caller waits for the process, with a deadline when the request sets
 * one. The response carries the exit code, the trimmed UTF-8 output and whether the request counts
 * that code as success.
 */
package com.company.product.utils.command;

import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Runs the commands on this machine with the shell, output and errors merged.
 */
public class LocalCommandExecutor implements CommandExecutor {

    /**
     * Gets the command line when the command starts.
     */
    private final Logger logger;
    /**
     * Gets the full output and exit code, and notes output that was cut short.
     */
    private final Logger dumpLogger;

    public LocalCommandExecutor(Logger logger, Logger dumpLogger) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
    }

    /**
     * The request's maximum run time applies when it is set; the process is killed after it.
     */
    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException {
        String command = request.getEffectiveCommand();
        logger.debug("executing locally: {}", request.getLoggableCommand());
        // sh -c lets the effective command use shell syntax. Merging stderr into stdout leaves one
        // stream to drain, so the process cannot block on a full error pipe.
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Draining on a separate thread keeps the process from stalling once the pipe buffer
        // fills, which would otherwise hold waitFor until the deadline.
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                IOUtils.copy(in, output);
            } catch (Exception e) {
                dumpLogger.debug("output of '{}' cut short", request.getLoggableCommand(), e);
            }
        }, "LocalCommandOutput");
        reader.start();
        if (request.getMaxExecTimeout() > 0) {
            // A timeout of 0 or less means no deadline and takes the plain waitFor branch.
            if (!process.waitFor(request.getMaxExecTimeout(), TimeUnit.MILLISECONDS)) {
                // On timeout the process is killed and the collected output is dropped with the
                // exception.
                process.destroyForcibly();
                throw new IOException("command timed out after " + request.getMaxExecTimeout() + " ms: " + request.getLoggableCommand());
            }
        } else {
            process.waitFor();
        }
        // Joining after the process ends makes sure every byte is in the buffer before it is read.
        reader.join();
        // Trimming removes the trailing newline, e.g. "ok\n" becomes "ok".
        String result = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
        int exitCode = process.exitValue();
        dumpLogger.debug("'{}' exited with {}: {}", request.getLoggableCommand(), exitCode, result);
        // Whether the exit code counts as success is decided by the request, not by the code being
        // 0.
        return new ExecuteResponse(exitCode, result, request.isSuccessExitCode(exitCode));
    }
}
