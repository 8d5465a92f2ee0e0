/*
 * Describes one command and how it is sent. getEffectiveCommand turns the command text plus the
 * wrap, bash and login settings into the line execCmd runs, and the success exit codes decide how
 * the response is judged. Built requests are immutable snapshots, so one Builder can be reset and
 * reused for the next command.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.annotations.N;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One command to run. Built by a Builder, which keeps the connection and the login-wide settings
 * across reset(), while the per-command options go back to their defaults.
 */
public class ExecuteRequest {
    private final String command;
    private final Connection connection;
    private final boolean useCommandWrap;
    private final boolean useBash;
    private final boolean securitySensitiveCommand;
    private final int maxExecTimeout;
    private final Set<Integer> additionalSuccessExitCodes;
    private final String username;
    private final String sudoPassword;

    private ExecuteRequest(Builder builder, String command) {
        this.command = command;
        this.connection = builder.connection;
        this.useCommandWrap = builder.useCommandWrap;
        this.useBash = builder.useBash;
        this.securitySensitiveCommand = builder.securitySensitiveCommand;
        this.maxExecTimeout = builder.maxExecTimeout;
        // Copied, so later changes to the builder's set do not reach a request that is already
        // built.
        this.additionalSuccessExitCodes = Collections.unmodifiableSet(new HashSet<>(builder.additionalSuccessExitCodes));
        this.username = builder.username;
        this.sudoPassword = builder.sudoPassword;
    }

    public String getCommand() {
        return command;
    }

    @N
    public Connection getConnection() {
        return connection;
    }

    /**
     * The command runs through a shell with its error output joined to its output, and with sudo
     * when the login is not root.
     */
    public boolean isUseCommandWrap() {
        return useCommandWrap;
    }

    public boolean isUseBash() {
        return useBash;
    }

    /**
     * The command carries a secret (a password piped into it), so its text must not reach a log.
     */
    public boolean isSecuritySensitiveCommand() {
        return securitySensitiveCommand;
    }

    /**
     * The command as it may be logged: its text, or a placeholder when it is security sensitive.
     */
    public String getLoggableCommand() {
        return securitySensitiveCommand ? "<security sensitive command>" : command;
    }

    /**
     * Milliseconds the command may run; 0 means the connection's read timeout.
     */
    public int getMaxExecTimeout() {
        return maxExecTimeout;
    }

    public Set<Integer> getAdditionalSuccessExitCodes() {
        return additionalSuccessExitCodes;
    }

    @N
    public String getUsername() {
        return username;
    }

    @N
    public String getSudoPassword() {
        return sudoPassword;
    }

    /**
     * A null code is never a success and 0 always is. With additional codes {1}, exit 1 succeeds
     * and exit 2 fails.
     */
    public boolean isSuccessExitCode(Integer exitCode) {
        return exitCode != null && (exitCode == 0 || additionalSuccessExitCodes.contains(exitCode));
    }

    /**
     * The line actually sent to the host.
     */
    public String getEffectiveCommand() {
        // Examples with the command ls: no wrap and no bash sends ls as it is; no wrap with bash
        // sends bash -c 'ls'.
        String shell = useBash ? "bash" : "sh";
        if (!useCommandWrap) {
            return useBash ? shell + " -c " + quote(command) : command;
        }
        // With wrap, sudo is used only for a known non-root login. Login deploy with a password
        // gives sudo -S -p '' sh -c 'ls 2>&1': -S reads the password that execCmd writes to stdin,
        // and -p '' keeps the prompt out of the output. Without a password it gives sudo -n, which
        // fails rather than waits for one. Login root or null gives sh -c 'ls 2>&1'.
        boolean sudo = username != null && !"root".equals(username);
        String prefix = sudo ? (sudoPassword != null ? "sudo -S -p '' " : "sudo -n ") : "";
        return prefix + shell + " -c " + quote(command + " 2>&1");
    }

    /**
     * Wraps text in single quotes and turns each inner quote into '\'' (close, escaped quote,
     * reopen). So a'b becomes 'a'\''b' and reaches the shell as one word.
     */
    private static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }

    /**
     * Defaults: command wrap on, sh rather than bash, no time limit of its own, and only exit code
     * 0 as success.
     */
    public static class Builder {
        private Connection connection;
        private boolean useCommandWrap = true;
        private boolean useBash;
        private boolean securitySensitiveCommand;
        private int maxExecTimeout;
        private Set<Integer> additionalSuccessExitCodes = new HashSet<>();
        private String username;
        private String sudoPassword;

        public Builder setConnection(Connection connection) {
            this.connection = connection;
            return this;
        }

        public Connection getConnection() {
            return connection;
        }

        public Builder setUseCommandWrap(boolean useCommandWrap) {
            this.useCommandWrap = useCommandWrap;
            return this;
        }

        public Builder setUseBash(boolean useBash) {
            this.useBash = useBash;
            return this;
        }

        public Builder setSecuritySensitiveCommand(boolean securitySensitiveCommand) {
            this.securitySensitiveCommand = securitySensitiveCommand;
            return this;
        }

        public Builder setMaxExecTimeout(int maxExecTimeout) {
            this.maxExecTimeout = maxExecTimeout;
            return this;
        }

        public int getMaxExecTimeout() {
            return maxExecTimeout;
        }

        public Builder setAdditionalSuccessExitCodes(Set<Integer> additionalSuccessExitCodes) {
            // A null set means no extra codes. The given set is copied, so the caller may change
            // it afterwards.
            this.additionalSuccessExitCodes = additionalSuccessExitCodes == null ? new HashSet<>() : new HashSet<>(additionalSuccessExitCodes);
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setSudoPassword(String sudoPassword) {
            this.sudoPassword = sudoPassword;
            return this;
        }

        /**
         * Back to the per-command defaults; the connection and the login stay.
         */
        public Builder reset() {
            useCommandWrap = true;
            useBash = false;
            securitySensitiveCommand = false;
            maxExecTimeout = 0;
            additionalSuccessExitCodes = new HashSet<>();
            return this;
        }

        /**
         * Each call takes a snapshot of the current settings with the given command, and the
         * builder stays usable.
         */
        public ExecuteRequest build(String command) {
            return new ExecuteRequest(this, command);
        }
    }
}
