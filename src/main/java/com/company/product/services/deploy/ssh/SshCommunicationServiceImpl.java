/*
 * Opens SSH connections with retries and authentication, runs each command in its own session, and
 * moves files over SCP, all on the ganymed Connection that connectToSsh hands back to the caller.
 * connectToSsh also stores the connection's read timeout in this instance. execCmd falls back to
 * that value, or to the default before any connect. Command output and error text go to the
 * optional dump logger, progress messages to the optional main logger.
 */
package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPInputStream;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import com.company.product.services.core.annotations.N;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.i18n.Lang;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * SSH console over the ganymed library. Commands run one session each; their output and error
 * output are read while they run, so a chatty command cannot block on a full channel.
 */
public class SshCommunicationServiceImpl implements RemoteConsoleCommunicationService {

    /**
     * Pause between connect attempts. With the default of 3 attempts, a host that never answers
     * costs two pauses, 10,000 ms, on top of the connect timeouts.
     */
    private static final long RETRY_DELAY_MS = 5000L;

    private final Logger log;
    private final Logger dumpLog;
    /**
     * Shared by all calls on this instance. Each connectToSsh overwrites it, so execCmd uses the
     * read timeout of the latest connection opened, whichever connection the command runs on.
     */
    private int readTimeout = SshConnectionInfo.DEFAULT_READ_TIMEOUT;

    /**
     * Either logger may be null; debug or dump then drops its messages.
     */
    public SshCommunicationServiceImpl(@N Logger log, @N Logger dumpLog) {
        this.log = log;
        this.dumpLog = dumpLog;
    }

    @Override
    public Connection connectToSsh(ConnectRequest request) throws InterruptedException, TimeoutException, InvalidCredentialsException,
            SshCommunicationServiceException, AuthenticationMethodFailed {
        SshConnectionInfo info = request.getConnectionInfo();
        readTimeout = info.getReadTimeout();
        // At least one attempt is made, even when the retry count is 0 or negative.
        int attempts = Math.max(1, info.getRetryCount());
        IOException lastError = null;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            // A new Connection for each attempt, since a failed one is closed; a null port means
            // 22.
            Connection connection = new Connection(info.getHost(), info.getPort() == null ? 22 : info.getPort());
            try {
                connection.connect(null, info.getConnectTimeout(), info.getConnectTimeout());
            } catch (IOException e) {
                // Only connect failures are retried. The connection is closed, the error is kept
                // for the final report, and the loop sleeps unless this was the last attempt.
                connection.close();
                lastError = e;
                debug("SSH connection to {}:{} failed (attempt {} of {}): {}", info.getHost(), info.getPort(), attempt, attempts, e.getMessage());
                if (attempt < attempts) {
                    Thread.sleep(RETRY_DELAY_MS);
                }
                continue;
            }
            // Authentication is tried once. Any failure closes the connection and ends the call
            // without more attempts: credential and method errors are rethrown as they are, other
            // I/O errors are wrapped. On success the caller owns the open connection.
            try {
                authenticate(connection, info.getCredentials());
                return connection;
            } catch (InvalidCredentialsException | AuthenticationMethodFailed e) {
                connection.close();
                throw e;
            } catch (IOException e) {
                connection.close();
                throw new SshCommunicationServiceException(e);
            }
        }
        // Reached only when every attempt failed to connect, so lastError holds the last attempt's
        // exception. A timeout anywhere in its cause chain is reported as TimeoutException.
        if (isTimeout(lastError)) {
            throw new TimeoutException(Lang.get("services.deploy.ssh.connection.timeout", info.getHost(), info.getPort()));
        }
        throw new SshCommunicationServiceException(Lang.get("services.deploy.ssh.connection.failed", info.getHost(), info.getPort()), lastError);
    }

    /**
     * Key credentials need the publickey method; any other credentials object is treated as
     * UsernamePasswordCredentials. A method the server does not offer gives
     * AuthenticationMethodFailed, and a rejected login gives InvalidCredentialsException.
     */
    private void authenticate(Connection connection, EntranceCredentials credentials) throws IOException, InvalidCredentialsException, AuthenticationMethodFailed {
        String username = credentials.getUsername();
        boolean authenticated;
        if (credentials instanceof LinuxPkiCredentials) {
            LinuxPkiCredentials pki = (LinuxPkiCredentials) credentials;
            if (!connection.isAuthMethodAvailable(username, "publickey")) {
                throw new AuthenticationMethodFailed(Lang.get("services.deploy.ssh.auth.method.unavailable", "publickey"));
            }
            authenticated = connection.authenticateWithPublicKey(username, pki.getPrivateKey().toCharArray(), pki.getKeyPassword());
        } else {
            String password = ((UsernamePasswordCredentials) credentials).getPassword();
            // Password login is preferred; keyboard-interactive is used only when the server does
            // not offer password.
            if (connection.isAuthMethodAvailable(username, "password")) {
                authenticated = connection.authenticateWithPassword(username, password);
            } else if (connection.isAuthMethodAvailable(username, "keyboard-interactive")) {
                authenticated = connection.authenticateWithKeyboardInteractive(username,
                        (name, instruction, numPrompts, prompt, echo) -> {
                            // Every prompt gets the password, whatever it asks: 2 prompts give
                            // {password, password}, and 0 prompts give an empty array.
                            String[] answers = new String[numPrompts];
                            for (int i = 0; i < numPrompts; i++) {
                                answers[i] = password;
                            }
                            return answers;
                        });
            } else {
                throw new AuthenticationMethodFailed(Lang.get("services.deploy.ssh.auth.method.unavailable", "password"));
            }
        }
        if (!authenticated) {
            throw new InvalidCredentialsException(Lang.get("services.deploy.ssh.invalid.credentials", username));
        }
    }

    /**
     * Walks the cause chain from t. Returns true when a link is a SocketTimeoutException or has a
     * message containing "timeout" in any letter case, so an IOException caused by one saying
     * "Read Timeout" counts. A null t gives false.
     */
    private static boolean isTimeout(@N Throwable t) {
        for (Throwable current = t; current != null; current = current.getCause()) {
            if (current instanceof SocketTimeoutException || (current.getMessage() != null && current.getMessage().toLowerCase().contains("timeout"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sudo password is set only for password credentials. With key credentials, a non-root
     * login gets the "sudo -n" prefix unless the builder already held a password.
     */
    @Override
    public void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder) {
        EntranceCredentials credentials = connectionInfo.getCredentials();
        builder.setUsername(credentials.getUsername());
        if (credentials instanceof UsernamePasswordCredentials) {
            builder.setSudoPassword(((UsernamePasswordCredentials) credentials).getPassword());
        }
    }

    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException, TimeoutException {
        // The effective line is sent, but only the loggable form is logged, so a sensitive
        // command's text stays out of the log.
        String command = request.getEffectiveCommand();
        debug("SSH exec: {}", request.getLoggableCommand());
        Session session = request.getConnection().openSession();
        try {
            session.execCommand(command);
            // Stdin closes right after, so the command sees end of input. The password is written
            // only when the command is wrapped, a password is known and the line starts with "sudo
            // -S", the prefix getEffectiveCommand adds for a non-root login with a password.
            try (OutputStream stdin = session.getStdin()) {
                if (request.isUseCommandWrap() && request.getSudoPassword() != null && command.startsWith("sudo -S")) {
                    stdin.write((request.getSudoPassword() + "\n").getBytes(StandardCharsets.UTF_8));
                    stdin.flush();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // Both streams are drained at once on their own threads while the command runs. As
            // daemon threads, they do not keep the JVM alive if a read hangs.
            Thread outReader = new Thread(() -> copyQuietly(session.getStdout(), out), "ssh-stdout");
            Thread errReader = new Thread(() -> copyQuietly(session.getStderr(), err), "ssh-stderr");
            outReader.setDaemon(true);
            errReader.setDaemon(true);
            outReader.start();
            errReader.start();
            // A request limit above 0 wins; otherwise the read timeout of the latest connect
            // applies, by default 3,600,000 ms.
            long timeout = request.getMaxExecTimeout() > 0 ? request.getMaxExecTimeout() : readTimeout;
            session.waitForCondition(ChannelCondition.EXIT_STATUS, timeout);
            // No exit status after the wait means the limit passed; the finally block still closes
            // the session.
            if (session.getExitStatus() == null) {
                throw new TimeoutException(Lang.get("services.deploy.ssh.command.timeout", request.getLoggableCommand()));
            }
            // Bounded joins give the readers time to copy output still in flight when the command
            // exited; whatever they have copied by then is used.
            outReader.join(5000L);
            errReader.join(1000L);
            Integer exitCode = session.getExitStatus() == null ? -1 : session.getExitStatus();
            // Only stdout becomes the result. With command wrap, 2>&1 has already joined error
            // output into it, and the separate stderr buffer is only dumped.
            String result = out.toString(StandardCharsets.UTF_8.name());
            if (err.size() > 0) {
                dump("SSH stderr of [{}]: {}", request.getLoggableCommand(), err.toString(StandardCharsets.UTF_8.name()));
            }
            dump("SSH exit code {} of [{}]: {}", exitCode, request.getLoggableCommand(), result);
            return new ExecuteResponse(exitCode, result, request.isSuccessExitCode(exitCode));
        } finally {
            session.close();
        }
    }

    /**
     * Runs on the reader threads, so an I/O error there never reaches execCmd; it only ends the
     * copy.
     */
    private static void copyQuietly(InputStream in, OutputStream out) {
        try {
            IOUtils.copy(in, out);
        } catch (IOException ignored) {
            // the channel closed; what was read is kept
        }
    }

    @Override
    public void uploadStream(UploadStreamRequest request) throws IOException {
        // SCP put needs the byte count before the data, so the stream is first spooled to a temp
        // file of known length. The temp file is deleted even when the upload fails. The request's
        // stream is read to its end but not closed here.
        File spool = File.createTempFile("ssh-upload", ".tmp");
        try {
            Files.copy(request.getStream(), spool.toPath(), StandardCopyOption.REPLACE_EXISTING);
            uploadFile(request.getConnection(), spool, request.getUploadPath(), request.getFileName(), request.getMode());
        } finally {
            Files.deleteIfExists(spool.toPath());
        }
    }

    /**
     * Copies a local file to remoteFolder/remoteName over SCP.
     */
    public void uploadFile(Connection connection, File file, String remoteFolder, String remoteName, String mode) throws IOException {
        debug("SSH upload of {} to {}{}", file.getName(), remoteFolder, remoteName);
        try (InputStream in = Files.newInputStream(file.toPath());
             SCPOutputStream out = connection.createSCPClient().put(remoteName, file.length(), remoteFolder, mode)) {
            IOUtils.copy(in, out);
        }
    }

    @Override
    public String downloadText(DownloadRequest request) throws IOException {
        // The remote file replaces targetFile and is then read back whole as UTF-8 text.
        try (SCPInputStream in = request.getConnection().createSCPClient().get(request.getRemotePath())) {
            Files.copy(in, request.getTargetFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Progress is reported once, at 100, and only after the copy has finished; a null listener
        // is skipped.
        if (request.getProgressListener() != null) {
            request.getProgressListener().report(100);
        }
        return new String(Files.readAllBytes(request.getTargetFile().toPath()), StandardCharsets.UTF_8);
    }

    private void debug(String message, Object... args) {
        if (log != null) {
            log.debug(message, args);
        }
    }

    private void dump(String message, Object... args) {
        if (dumpLog != null) {
            dumpLog.debug(message, args);
        }
    }
}
