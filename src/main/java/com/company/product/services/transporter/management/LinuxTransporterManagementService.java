/*
 * Stops, reconfigures and starts the transporter service on a Linux host, either over SSH or on
 * the local machine when no connection info is given. Each public method opens an executor and a
 * request builder through createCommandExecutorAndBuilder, runs one or more shell commands through
 * that one builder, and closes any SSH connection in its finally block through releaseResources.
 * Before a start or stop, the code probes for Upstart with "initctl version" and uses that result
 * to pick the command form. Every failure, including a non-zero exit that a method treats as
 * fatal, reaches the caller as LinuxTransporterManagementServiceException.
 */
package com.company.product.services.transporter.management;

import ch.ethz.ssh2.Connection;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.command.CommandExecutor;
import com.company.product.utils.command.LocalCommandExecutor;
import com.company.product.utils.command.SshCommandExecutor;

import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LinuxTransporterManagementService {
    /**
     * Logs progress and close errors, and supplies the first logger handed to each executor.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Only used for the second logger handed to each executor.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    private static final String NAME_UBUNTU_TRANSPORTER_SERVICE = "nkv-bhsvc";
    private static final String TRANSPORTER_SERVICE_CONFIG_FILE = "/etc/init/nkv-bhsvc.conf";
    private static final String TRANSPORTER_SERVICE_CONFIG_SERVICE_FILE = "/etc/systemd/system/nkv-bhsvc.service";
    private static final String DETECT_SERVER_SUPPORTED_UPSTART_COMMAND = "initctl version";

    /**
     * The order stop, edit, start matters: the port is rewritten while the service is down, and
     * the restart makes it read the new value. Exceptions thrown inside the try, including this
     * method's own, are caught below and wrapped again, so the message built here ends up in the
     * cause.
     */
    public void changeListenPort(@N final SshConnectionInfo sshConnectionInfo, final int newPort) throws LinuxTransporterManagementServiceException {

        ExecuteRequest.Builder builder = null;
        try {
            final Pair<CommandExecutor, ExecuteRequest.Builder> executorBuilderPair = createCommandExecutorAndBuilder(sshConnectionInfo);
            final CommandExecutor commandExecutor = executorBuilderPair.getOne();
            builder = executorBuilderPair.getTwo();
            final boolean isUpstartSupported = isUpstartSupported(commandExecutor, builder);
            ExecuteResponse out = runStartStop(commandExecutor, builder, true, isUpstartSupported);
            if (out.isFailure()) {
                throw new LinuxTransporterManagementServiceException(Lang.get("services.transporter.cannot.stop", new Object[]{out.getExitCode()}));
            }

            // reset() clears the previous command from the shared builder, which keeps the same
            // connection across all three commands.
            out = commandExecutor.execCmd(builder.reset().build(generateChangePortCommand(newPort)));
            if (!out.isSuccess()) {
                throw new LinuxTransporterManagementServiceException(Lang.get("services.transporter.cannot.change", new Object[]{out.getExitCode()}));
            }

            out = runStartStop(commandExecutor, builder, false, isUpstartSupported);

            if (out.isFailure()) {
                throw new LinuxTransporterManagementServiceException(Lang.get("services.transporter.cannot.start", new Object[]{out.getExitCode()}));
            }

            // The fixed 10 second pause gives the restarted service time to come up before the
            // method returns; an interrupt during it is wrapped like any other failure.
            alerter.l7info("services.transporter.start.wait", new Object[]{RenderingUtils.prettyMilliseconds(10000)});
            Thread.sleep(10000L);

        } catch (Throwable t) {
            throw new LinuxTransporterManagementServiceException(t);
        } finally {
            releaseResources(builder);
        }

    }

    /**
     * Runs the relabel script once and treats any non-success exit as an error.
     */
    public void changeBootConfigByLabel(final SshConnectionInfo sshConnectionInfo) throws LinuxTransporterManagementServiceException {

        ExecuteRequest.Builder builder = null;

        try {
            final Pair<CommandExecutor, ExecuteRequest.Builder> executorBuilderPair = createCommandExecutorAndBuilder(sshConnectionInfo);
            final CommandExecutor commandExecutor = executorBuilderPair.getOne();
            builder = executorBuilderPair.getTwo();

            final ExecuteResponse out = commandExecutor.execCmd(builder.reset().build(generateChangeBootConfigByLabelCommand()));
            if (!out.isSuccess()) {
                throw new LinuxTransporterManagementServiceException(Lang.get("services.transporter.cannot.change.boot.config", new Object[]{out.getExitCode()}));
            }
        } catch (Throwable t) {
            throw new LinuxTransporterManagementServiceException(t);
        } finally {
            releaseResources(builder);
        }
    }

    /**
     * A non-zero exit of the start command yields false rather than an exception; only connection
     * or execution errors throw.
     */
    public boolean start(final SshConnectionInfo transporterHostInfo) throws LinuxTransporterManagementServiceException {

        ExecuteRequest.Builder builder = null;
        try {
            final Pair<CommandExecutor, ExecuteRequest.Builder> executorBuilderPair = createCommandExecutorAndBuilder(transporterHostInfo);
            final CommandExecutor commandExecutor = executorBuilderPair.getOne();
            builder = executorBuilderPair.getTwo();
            final boolean isUpstartSupported = isUpstartSupported(commandExecutor, builder);
            return runStartStop(commandExecutor, builder, false, isUpstartSupported).isSuccess();
        } catch (Throwable t) {
            throw new LinuxTransporterManagementServiceException(t);
        } finally {
            releaseResources(builder);
        }
    }

    /**
     * Same contract as start, with false for a failed stop command.
     */
    public boolean stop(final SshConnectionInfo transporterHostInfo) throws LinuxTransporterManagementServiceException {
        ExecuteRequest.Builder builder = null;
        try {
            final Pair<CommandExecutor, ExecuteRequest.Builder> executorBuilderPair = createCommandExecutorAndBuilder(transporterHostInfo);
            final CommandExecutor commandExecutor = executorBuilderPair.getOne();
            builder = executorBuilderPair.getTwo();
            final boolean isUpstartSupported = isUpstartSupported(commandExecutor, builder);
            return runStartStop(commandExecutor, builder, true, isUpstartSupported).isSuccess();
        } catch (Throwable t) {
            throw new LinuxTransporterManagementServiceException(t);
        } finally {
            releaseResources(builder);
        }

    }

    /**
     * Builds the start or stop command for the detected init system and runs it, returning the raw
     * response so callers decide how to treat the exit code.
     */
    private ExecuteResponse runStartStop(final CommandExecutor commandExecutor, final ExecuteRequest.Builder builder, final boolean isStop, final boolean isUpstartSupported)
            throws LinuxTransporterManagementServiceException {
        try {
            final ExecuteRequest request = builder.reset().build(generateStartStopServiceCommand(isUpstartSupported, isStop));
            return commandExecutor.execCmd(request);
        } catch (Throwable t) {
            throw new LinuxTransporterManagementServiceException(t);
        }

    }

    /**
     * A successful "initctl version" is taken as Upstart being present; any other exit falls back
     * to the "service" command form.
     */
    private boolean isUpstartSupported(final CommandExecutor commandExecutor, final ExecuteRequest.Builder builder) throws LinuxTransporterManagementServiceException {
        try {
            final ExecuteRequest request = builder.reset().build(DETECT_SERVER_SUPPORTED_UPSTART_COMMAND);
            final ExecuteResponse versionResponse = commandExecutor.execCmd(request);
            return versionResponse.isSuccess();
        } catch (Throwable t) {
            throw new LinuxTransporterManagementServiceException(t);
        }
    }


    /**
     * Example: with Upstart and isStop true this yields "stop nkv-bhsvc"; without Upstart it
     * yields "service nkv-bhsvc stop".
     */
    private String generateStartStopServiceCommand(final boolean isUseUpstart, final boolean isStop) {

        if (isUseUpstart)
            return MessageFormat.format("{0} {1}", isStop ? "stop" : "start", NAME_UBUNTU_TRANSPORTER_SERVICE);
        else
            return MessageFormat.format("service {0} {1}", NAME_UBUNTU_TRANSPORTER_SERVICE, isStop ? "stop" : "start");
    }


    /**
     * Produces one shell script that edits whichever config exists: the systemd unit when
     * /etc/systemd/system exists and /bin/systemctl is executable (followed by daemon-reload so
     * systemd rereads it), otherwise the Upstart conf when /sbin/initctl is present. If neither
     * test passes, the script changes nothing and still exits with success.
     */
    private String generateChangePortCommand(final Integer newPort) {
        final StringBuilder sb = new StringBuilder();
        sb.append("if [ -d '/etc/systemd/system' -a -x '/bin/systemctl' ]; then");
        sb.append("\n");
        // The regex replaces everything from SVC_PORT= to the end of each matching line, so the
        // previous value is dropped whatever its length.
        sb.append(String.format("sed -i 's/SVC_PORT=.*$/SVC_PORT=%d\"/g' %s", newPort, TRANSPORTER_SERVICE_CONFIG_SERVICE_FILE));
        sb.append("\n");
        sb.append("systemctl daemon-reload");
        sb.append("\n");
        sb.append("elif [ -d '/etc/init' -a -x '/sbin/initctl' ]; then");
        sb.append("\n");
        sb.append(String.format("sed -i 's/SVC_PORT=.*$/SVC_PORT=%d/g' %s", newPort, TRANSPORTER_SERVICE_CONFIG_FILE));
        sb.append("\n");
        sb.append("fi");
        return sb.toString();
    }

    /**
     * Produces a script that moves the root filesystem from a device path to a fresh "bh-" label
     * in fstab and GRUB. It only acts when the first line of /etc/fstab does not already start
     * with LABEL=bh-, so a second run on a relabeled host does nothing.
     */
    private String generateChangeBootConfigByLabelCommand() {

        final StringBuilder sb = new StringBuilder();

        sb.append("if ! test -n \"`sed -n '1{/^LABEL=bh-/p}' /etc/fstab`\" ; then\n");
        sb.append("\n");
        // Takes the device path of the first blkid entry labelled cloudimg-rootfs; if none
        // matches, ROOT_DEV stays empty and the inner block is skipped.
        sb.append("ROOT_DEV=`blkid 2>/dev/null | sed -n '\\@^\\([^:]*\\):[[:space:]]*LABEL=\"cloudimg-rootfs\".*@s@@\\1@p' | head -n 1`");
        sb.append("\n");
        // Keeps the part of a generated UUID before its first dash, e.g. "1b4e28ba-2fa1-..."
        // becomes "bh-1b4e28ba".
        sb.append("NEW_LABEL=`uuidgen | sed '/\\([^-]*\\)-.*/s//bh-\\1/'`");
        sb.append("\n");
        sb.append("if [ \"x$ROOT_DEV\" != \"x\" ]; then");
        sb.append("\n");
        sb.append("e2label $ROOT_DEV $NEW_LABEL");
        sb.append("\n");
        // Replaces the device path at the start of its fstab entry with LABEL=<new label>, so the
        // entry still matches after the relabel.
        sb.append("sed -i '\\@^'$ROOT_DEV'.*@s@^'$ROOT_DEV'@'LABEL=$NEW_LABEL'@' /etc/fstab");
        sb.append("\n");
        // Makes GRUB's Linux entries pass the label as the root device instead of the device path.
        sb.append("sed -i 's@LINUX_ROOT_DEVICE=\\${GRUB_DEVICE}@LINUX_ROOT_DEVICE=LABEL='$NEW_LABEL'@' /etc/grub.d/10_linux");
        sb.append("\n");
        // Sets GRUB_DISABLE_LINUX_UUID=true whether the line was commented out or not, so GRUB
        // does not switch the root back to a UUID; update-grub then regenerates the config.
        sb.append("sed -i '\\@^#\\{0,1\\}GRUB_DISABLE_LINUX_UUID=.*@s@@GRUB_DISABLE_LINUX_UUID=true@' /etc/default/grub");
        sb.append("\n");
        sb.append("update-grub");
        sb.append("\n");
        sb.append("fi");
        sb.append("\n");
        sb.append("fi");

        return sb.toString();
    }

    /**
     * builder is null when creation failed, and a local builder has no connection, so both cases
     * skip closing. Close errors are only logged, so they never replace the exception already in
     * flight from the caller's try block.
     */
    private void releaseResources(@N final ExecuteRequest.Builder builder) {
        if (builder != null && builder.getConnection() != null)
            try {
                builder.getConnection().close();
            } catch (Throwable t) {
                alerter.error(t);
            }
    }

    /**
     * Null connection info selects local execution; otherwise an SSH connection is opened here and
     * attached to the builder. The caller owns that connection and must pass the builder to
     * releaseResources.
     */
    private Pair<CommandExecutor, ExecuteRequest.Builder> createCommandExecutorAndBuilder(@N final SshConnectionInfo sshConnectionInfo) throws InterruptedException,
            TimeoutException, InvalidCredentialsException, SshCommunicationServiceException, AuthenticationMethodFailed {
        final CommandExecutor commandExecutor;
        final ExecuteRequest.Builder builder;
        if (sshConnectionInfo == null) {
            commandExecutor = new LocalCommandExecutor(alerter.getLogger(), alerterDump.getLogger());
            builder = new ExecuteRequest.Builder();
        } else {
            final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            commandExecutor = new SshCommandExecutor(ssh);
            final Connection connection = ssh.connectToSsh(new ConnectRequest(sshConnectionInfo));
            builder = new ExecuteRequest.Builder().setConnection(connection);
        }
        return new ImmutablePair<>(commandExecutor, builder);
    }

}
