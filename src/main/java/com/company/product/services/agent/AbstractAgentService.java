/*
 * Gives agents on remote machines a common way to be installed, probed and used for commands and
 * file transfer, all carried by the universal plugin's transporter service kept per tenant.
 * install walks the credential's addresses and calls the subclass's installOn, or connectEmulated
 * outside production mode; both return a HostInfo with key, port and, once probed, fingerprint.
 * Every later call turns that HostInfo into a TransporterHostInfo and sends an execute, upload or
 * probe request. Subclasses supply the shell and the OS choice, so text commands, environment
 * reads and downloads differ by platform. Transport failures become AgentServiceException with
 * reason GENERIC.
 */
package com.company.product.services.agent;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.nakivo.nbr.controller.utils.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.output.CountingOutputStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Agents are transporters running in agent mode on a machine, on port 9445. Once installed they
 * are reached like transporters, through the universal plugin, with the key and certificate
 * fingerprint of the agent; this class holds that part, subclasses the installation on their
 * platform.
 */
public abstract class AbstractAgentService implements AgentService {

    /**
     * Used whenever a host info has no port of its own, and handed to the Linux installer as its
     * service port.
     */
    public static final int AGENT_PORT = 9445;
    /**
     * 86400 seconds is 24 hours, the limit a command gets when its caller passes no timeout.
     */
    protected static final int DEFAULT_COMMAND_TIMEOUT_SECONDS = 86400;

    /**
     * Both alerters also feed the plugin's log service when a tenant's transporter service is
     * created.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    private PluginService pluginService;

    @Autowired
    protected TransporterHostService transporterHostService;

    /**
     * Each tenant gets its own universal plugin instance, built in initialValue on first use; a
     * failure there surfaces from getPluginTransporterService as a RuntimeException, not as an
     * AgentServiceException.
     */
    private final TenantLocal<TransporterService> pluginTransporterService = new TenantLocal<TransporterService>() {
        @Override
        protected TransporterService initialValue() {
            try {
                UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                        new PluginLogServiceImpl(alerter, alerterDump));
                return plugin.getTransporterService();
            } catch (Exception e) {
                throw new RuntimeException("Fatal error: cannot setup plugin transporter service for the tenant", e);
            }
        }
    };

    protected TransporterService getPluginTransporterService() {
        return pluginTransporterService.get();
    }

    /**
     * Chooses the commands used for environment variables and downloads, and whether a literal
     * unexpanded variable is read as empty.
     */
    protected abstract boolean isWindows();

    /**
     * The command line of a shell command: cmd.exe /C on Windows, /bin/sh -c on Linux.
     */
    protected abstract String[] shellCommand(String command);

    /**
     * A null port falls back to AGENT_PORT; the host is passed twice, and the key and fingerprint
     * of the HostInfo travel with every request built from it.
     */
    protected TransporterHostInfo toTransporterHostInfo(HostInfo hostInfo) {
        return new TransporterHostInfo(hostInfo.getHost(), hostInfo.getHost(), hostInfo.getPort() == null ? AGENT_PORT : hostInfo.getPort(),
                9448, 10000, 1, hostInfo.getUsername(), hostInfo.getPassword(), TransporterConstants.LOGGING_LEVEL.AUTO,
                hostInfo.getKey(), hostInfo.getFingerprint(), null, false);
    }

    /**
     * The agent a host already runs and this server knows: a registered VM agent or physical agent
     * on that address, whose key and fingerprint are stored. Null when there is none.
     */
    @N
    protected HostInfo findRegisteredAgent(String host, String username, String password) {
        // Only the stored key, fingerprint and port come from the registered host; username and
        // password stay the caller's.
        try {
            TransporterHost th = transporterHostService.getVmAgentByHost(host);
            // A registration without runtime info or a stored key counts as no agent.
            if (th == null || th.getRuntimeInfo() == null || th.getRuntimeInfo().getKeyInBytes() == null) {
                return null;
            }
            return new HostInfo(host, username, password).setKey(th.getRuntimeInfo().getKeyInBytes())
                    .setFingerprint(th.getRuntimeInfo().getFingerprintInBytes()).setPort(th.getPort());
        } catch (Throwable t) {
            // Lookup failures are logged and read as no agent, so callers go on as if none were
            // registered.
            alerter.error(t);
            return null;
        }
    }

    /**
     * Whether an agent answers on the host with the host info's key; fills in the fingerprint the
     * agent presents.
     */
    protected boolean probe(HostInfo hostInfo) throws AgentServiceException {
        try {
            // The probe carries the key but no fingerprint, and uses the quick-detection retries
            // and timeout.
            TransporterHostInfo info = toTransporterHostInfo(hostInfo).setFingerprint(null);
            ProbeTransporterResponse response = getPluginTransporterService().probeTransporter(ProbeTransporterRequest.builder().transporter(info)
                    .retries(ProbeTransporterRequest.RETRY_FOR_QUICK_DETECTION)
                    .timeoutInMilliseconds(ProbeTransporterRequest.TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                    .build());
            // A null or unavailable answer is a plain false; only exceptions become
            // AgentServiceException.
            if (response == null || !response.isAvailable()) {
                return false;
            }
            // The presented fingerprint is decoded into the caller's HostInfo only when it has
            // none, so a known fingerprint is never replaced; later requests built from this
            // HostInfo carry it.
            if (response.getFingerprint() != null && hostInfo.getFingerprint() == null) {
                hostInfo.setFingerprint(HashUtils.decodeFingerprint(response.getFingerprint()));
            }
            return true;
        } catch (Throwable t) {
            throw new AgentServiceException(t, AgentServiceConstants.REASON.GENERIC);
        }
    }

    /**
     * A null timeout leaves the subclass's connection settings as they are.
     */
    @Override
    public void checkPrerequisites(Credential serverCredentials, Integer serverPort) throws AgentServiceException {
        checkPrerequisites(serverCredentials, serverPort, null);
    }

    /**
     * Prerequisite checks and forced reinstall keep the defaults of a new AgentInstallRequest
     * here.
     */
    @Override
    public HostInfo install(final Credential credential, @N final Integer port, StopListener stopListener) throws AgentServiceException {
        return install(new AgentInstallRequest().setCredential(credential).setPort(port).setStopListener(stopListener));
    }

    @Override
    public HostInfo install(final Credential credential, final Integer port, boolean precheck, boolean forceInstall, StopListener stopListener)
            throws AgentServiceException {
        return install(new AgentInstallRequest().setCredential(credential).setPort(port).setCheckPrerequisites(precheck)
                .setDeleteIfExists(forceInstall).setStopListener(stopListener));
    }

    /**
     * Tries the addresses of the credential in turn; the first one the agent can be installed or
     * found on wins.
     */
    @Override
    public HostInfo install(AgentInstallRequest installRequest) throws AgentServiceException {
        Credential credential = installRequest.getCredential();
        List<String> addresses = credential.getIpAddresses();
        // With an empty address list the loop never runs and this CONNECTION_TIMEOUT is thrown.
        // Otherwise each failing address replaces it, so the last address's reason is reported:
        // addresses a and b failing with SSH_DISABLED and INVALID_CREDENTIAL give
        // INVALID_CREDENTIAL.
        AgentServiceException last = new AgentServiceException(AgentServiceConstants.REASON.CONNECTION_TIMEOUT);
        for (String address : addresses) {
            // A stop request is honoured only between addresses, before the next attempt starts.
            if (installRequest.getStopListener() != null && installRequest.getStopListener().isStopped()) {
                throw new AgentServiceException(AgentServiceConstants.REASON.STOPPED);
            }
            try {
                // Prerequisites are checked for this one address only, and never outside
                // production mode, where hosts are emulated.
                if (installRequest.isCheckPrerequisites() && VersionService.isProductionMode()) {
                    checkPrerequisites(new Credential(java.util.Collections.singletonList(address), credential.getUsername(), credential.getPassword()),
                            installRequest.getPort());
                }
                HostInfo hostInfo = VersionService.isProductionMode() ? installOn(address, installRequest) : connectEmulated(address, credential);
                alerter.l7info("services.agent.installed", address);
                return hostInfo;
            } catch (AgentServiceException e) {
                alerter.error(e);
                last = e;
            }
        }
        throw last;
    }

    protected abstract HostInfo installOn(String address, AgentInstallRequest installRequest) throws AgentServiceException;

    /**
     * In emulator mode the machine and its agent are a host of the emulated plugin: with no SMB or
     * SSH login, the agent gets a new key and must answer a probe through the plugin.
     */
    private HostInfo connectEmulated(String address, Credential credential) throws AgentServiceException {
        // A fresh key on AGENT_PORT; a failed probe is reported as the agent port being blocked.
        HostInfo hostInfo = new HostInfo(address, credential.getUsername(), credential.getPassword()).setKey(DeployUtils.generateKey()).setPort(AGENT_PORT);
        if (!probe(hostInfo)) {
            throw new AgentServiceException(AgentServiceConstants.REASON.TCP9445_BLOCKED);
        }
        return hostInfo;
    }

    @Override
    public ExecuteCommandResponse runCommand(HostInfo hostInfo, String command) throws AgentServiceException {
        // The cast picks the OutputStream overload, since a bare null would fit the String[]
        // overload too and not compile.
        return runCommand(hostInfo, command, (OutputStream) null);
    }

    @Override
    public ExecuteCommandResponse runCommand(HostInfo hostInfo, String binary, String[] args) throws AgentServiceException {
        return execute(hostInfo, binary, args, null, null, null);
    }

    @Override
    public ExecuteCommandResponse runCommand(HostInfo hostInfo, String command, OutputStream os) throws AgentServiceException {
        // The first element becomes the program and the rest its arguments: on Linux, "ls" becomes
        // /bin/sh with the arguments -c and ls.
        String[] line = shellCommand(command);
        return execute(hostInfo, line[0], java.util.Arrays.copyOfRange(line, 1, line.length), os, null, null);
    }

    @Override
    public ExecuteCommandResponse runBinary(HostInfo hostInfo, String binaryPath, String[] args) throws AgentServiceException {
        return execute(hostInfo, binaryPath, args, null, null, null);
    }

    @Override
    public ExecuteCommandResponse runCommand(AgentExecuteCommandRequest request) throws AgentServiceException {
        // The script path goes through the platform shell like any command, with the request's
        // output stream, stop listener and timeout.
        String[] line = shellCommand(request.getScriptPath());
        return execute(request.getHostInfo(), line[0], java.util.Arrays.copyOfRange(line, 1, line.length), request.getOutputStream(),
                request.getStopListener(), request.getTimeout());
    }

    protected ExecuteCommandResponse execute(HostInfo hostInfo, String command, String[] args, @N OutputStream os, @N StopListener stopListener,
                                             @N Integer timeoutSeconds) throws AgentServiceException {
        try {
            // The stop check is a lambda, so it reads the listener's state each time it is called;
            // without a listener it is always false.
            ExecuteCommandRequest request = new ExecuteCommandRequest(toTransporterHostInfo(hostInfo), hostInfo.getUsername(), hostInfo.getPassword(),
                    command, args, os, () -> stopListener != null && stopListener.isStopped(), ExecuteCommandRequest.TARGET.TRANSPORTER);
            // A null timeout becomes DEFAULT_COMMAND_TIMEOUT_SECONDS.
            request.setExecuteTimeout(timeoutSeconds == null ? DEFAULT_COMMAND_TIMEOUT_SECONDS : timeoutSeconds);
            return getPluginTransporterService().executeCommand(request);
        } catch (Throwable t) {
            throw new AgentServiceException(t, AgentServiceConstants.REASON.GENERIC);
        }
    }

    /**
     * The values in the order of the names; a variable that is not set gives an empty text.
     */
    @Override
    public String[] getEnvironmentalVariables(HostInfo hostInfo, String[] variableNames) throws AgentServiceException {
        // Each variable runs its own command; its output is read as UTF-8 text with surrounding
        // whitespace trimmed.
        String[] values = new String[variableNames.length];
        for (int i = 0; i < variableNames.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            runCommand(hostInfo, isWindows() ? "echo %" + variableNames[i] + "%" : "printenv " + variableNames[i], out);
            String value = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
            // cmd.exe echoes an unset variable as its own name between percent signs, so on
            // Windows "%FOO%" for FOO becomes empty text; printenv prints nothing for an unset
            // variable, which also trims to empty text.
            values[i] = isWindows() && value.equals("%" + variableNames[i] + "%") ? "" : value;
        }
        return values;
    }

    @Override
    public ExecuteCommandResponse runPowershellCommand(HostInfo hostInfo, String command, OutputStream os) throws AgentServiceException {
        // powershell.exe is started directly, not through shellCommand, with no stop listener and
        // the default 24-hour limit.
        return execute(hostInfo, "powershell.exe", new String[]{"-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", command},
                os, null, null);
    }

    @Override
    public void uploadStream(HostInfo hostInfo, String path, final InputStream stream, JobStopListener stopListener) throws AgentServiceException {
        try {
            // The stop check is a lambda over the listener; a null listener never stops the
            // upload.
            getPluginTransporterService().uploadFile(new UploadFileRequest(toTransporterHostInfo(hostInfo), path, stream,
                    () -> stopListener != null && stopListener.isStopped(), UploadFileRequest.TARGET.TRANSPORTER));
        } catch (Throwable t) {
            throw new AgentServiceException(t, AgentServiceConstants.REASON.GENERIC);
        }
    }

    @Override
    public String downloadText(HostInfo hostInfo, String path) throws AgentServiceException {
        // The whole file is held in memory before it is decoded as UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        downloadToStream(hostInfo, path, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Streams the file through the agent's output; returns the number of bytes written.
     */
    @Override
    public int downloadToStream(HostInfo hostInfo, String remotePath, OutputStream os) throws AgentServiceException {
        // The counting wrapper lets the byte count be returned without buffering the file: a
        // 1,024-byte file returns 1024.
        CountingOutputStream counting = new CountingOutputStream(os);
        ExecuteCommandResponse response = runCommand(hostInfo, (isWindows() ? "type \"" : "cat \"") + remotePath + "\"", counting);
        // Any failed type or cat is reported as FileNotFoundException for the path, and bytes
        // already written stay in the caller's stream.
        if (response.isFailed()) {
            throw new AgentServiceException(new java.io.FileNotFoundException(remotePath), AgentServiceConstants.REASON.GENERIC);
        }
        return counting.getCount();
    }
}
