/*
 * Installs and reaches agents on Linux machines over SSH, then talks to them through the
 * transporter calls of the base class. installOn first tries an already registered agent by probe.
 * Otherwise it opens a Console, detects an existing installation, runs the installer when needed,
 * writes a new key, restarts the service and probes until the agent answers. Console wraps one SSH
 * connection with a reusable execute builder and is always used in try-with-resources, so the
 * connection closes on every path. Shell commands use /bin/sh -c, so text commands, downloads and
 * environment reads run under sh.
 */
package com.company.product.services.agent;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Agents on Linux machines, installed over SSH: the agent installer is copied to the machine and
 * run as root, the agent gets a new pre-shared key and is restarted with it. An agent the machine
 * already runs and this server knows is used as it is.
 */
@Service("LinuxAgentService")
public class LinuxAgentService extends AbstractAgentService {

    /**
     * The agent's folder on the machine; the installation check, key file, uninstall and uploads
     * all use it.
     */
    static final String AGENT_FOLDER = ScanServerServiceConstants.AGENT_FOLDER;
    private static final String AGENT_SERVICE = AgentServiceConstants.VM_AGENT_SERVICE_NAME;
    private static final int DEFAULT_SSH_PORT = 22;

    /**
     * Supplies the Linux x86_64 agent installer, requested with download enabled.
     */
    @Autowired
    private PackageStorageService packageStorageService;

    @Override
    protected boolean isWindows() {
        return false;
    }

    @Override
    protected String[] shellCommand(String command) {
        return new String[]{"/bin/sh", "-c", command};
    }

    /**
     * An open SSH console; closing it closes the connection.
     */
    private final class Console implements AutoCloseable {
        /**
         * One SSH service instance per Console, logging to the same alerters as the base class.
         */
        private final SshCommunicationServiceImpl ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
        private final Connection connection;
        private final ExecuteRequest.Builder builder;

        private Console(String host, @N Integer port, Credential credential, @N Long timeout) throws AgentServiceException {
            // A private key, when present, is used instead of the password, together with its key
            // password.
            EntranceCredentials entrance = credential.getPrivateKey() != null
                    ? new LinuxPkiCredentials(new String(credential.getPrivateKey()), credential.getUsername(), credential.getKeyPassword())
                    : new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword());
            // A null port means the standard SSH port 22.
            SshConnectionInfo info = new SshConnectionInfo(host, port == null ? DEFAULT_SSH_PORT : port, SshConnectionInfo.TARGET_OS.UBUNTU, entrance);
            // With a timeout the connection gets that connect timeout and a single retry; without
            // one the SSH defaults stay.
            if (timeout != null) {
                info.setConnectTimeout(timeout.intValue()).setRetryCount(1);
            }
            try {
                connection = ssh.connectToSsh(new ConnectRequest(info));
            } catch (InvalidCredentialsException e) {
                throw new AgentServiceException(e, AgentServiceConstants.REASON.INVALID_CREDENTIAL);
            } catch (AuthenticationMethodFailed e) {
                throw new AgentServiceException(e, AgentServiceConstants.REASON.PASSWORD_AUTHENTICATION_FAILED);
            } catch (TimeoutException e) {
                // A timeout on the default port is reported as CONNECTION_TIMEOUT and on an
                // explicitly given port as SSH_DISABLED; any other failure to connect is
                // SSH_DISABLED too.
                throw new AgentServiceException(e, port == null ? AgentServiceConstants.REASON.CONNECTION_TIMEOUT : AgentServiceConstants.REASON.SSH_DISABLED);
            } catch (Exception e) {
                throw new AgentServiceException(e, AgentServiceConstants.REASON.SSH_DISABLED);
            }
            // The builder is configured once per connection and reset before each command in run.
            builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(info, builder);
        }

        ExecuteResponse run(String command) throws Exception {
            return ssh.execCmd(builder.reset().build(command));
        }

        @Override
        public void close() {
            connection.close();
        }
    }

    /**
     * The login must work over SSH and may run commands as root.
     */
    @Override
    public void checkPrerequisites(Credential serverCredentials, Integer serverPort, @N Long timeout) throws AgentServiceException {
        // Only the first address is used; an empty list fails inside the resource expression and
        // so becomes GENERIC through the catch below.
        try (Console console = new Console(serverCredentials.getIpAddresses().get(0), serverPort, serverCredentials, timeout)) {
            // A connection that opens but cannot run the trivial command true is reported as
            // USER_NOT_SUDO.
            if (console.run("true").isFailure()) {
                throw new AgentServiceException(AgentServiceConstants.REASON.USER_NOT_SUDO);
            }
        } catch (AgentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new AgentServiceException(e, AgentServiceConstants.REASON.GENERIC);
        }
    }

    @Override
    protected HostInfo installOn(String address, AgentInstallRequest installRequest) throws AgentServiceException {
        Credential credential = installRequest.getCredential();
        HostInfo registered = findRegisteredAgent(address, credential.getUsername(), credential.getPassword());
        // A registered agent that answers is used without SSH; its SSH port comes from the
        // request, with DEFAULT_SSH_PORT given as the default.
        if (registered != null && probe(registered)) {
            return registered.setSshPort(installRequest.getPort(DEFAULT_SSH_PORT));
        }
        try (Console console = new Console(address, installRequest.getPort(), credential, null)) {
            String keyFile = AGENT_FOLDER + "/" + AgentServiceConstants.BHSVC_ID;
            // The agent counts as installed when its binary or its key file exists in
            // AGENT_FOLDER.
            boolean installed = console.run("test -e " + AGENT_FOLDER + "/" + AgentServiceConstants.BHSVC_EXE + " -o -e " + keyFile).isSuccess();
            // An installation this server has no registration for is refused with ALREADY_EXISTS
            // unless deleteIfExists is set; a registered one that failed the probe is kept and
            // only gets a new key and a restart.
            if (installed && registered == null && !installRequest.isDeleteIfExists()) {
                throw new AgentServiceException(AgentServiceConstants.REASON.ALREADY_EXISTS);
            }
            // The installer runs when nothing is installed or a reinstall is forced.
            if (!installed || installRequest.isDeleteIfExists()) {
                File installer = packageStorageService.getPackage(new GetPackageRequest()
                        .setPackageType(PackageStorageConstants.PACKAGE_TYPE.AGENT)
                        .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                        .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                        .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                        .setDownload(true)).getPackageFile();
                // A random folder per install, so two installs on one machine never share files.
                String tempFolder = "/tmp/agent-" + UUID.randomUUID() + "/";
                console.run("mkdir -p " + tempFolder);
                try {
                    console.ssh.uploadFile(console.connection, installer, tempFolder, installer.getName(), "0755");
                    // For example "SVC_PORT=9445 sh /tmp/agent-<uuid>/<installer name>"; a failing
                    // installer becomes SERVICE_NOT_STARTED with its output.
                    ExecuteResponse out = console.run("SVC_PORT=" + AGENT_PORT + " sh " + tempFolder + installer.getName());
                    if (out.isFailure()) {
                        throw new AgentServiceException(out.getResult(), AgentServiceConstants.REASON.SERVICE_NOT_STARTED);
                    }
                } finally {
                    // The folder is removed whether the installer succeeded, failed or threw.
                    console.run("rm -rf " + tempFolder);
                }
            }
            // Every install gets a fresh key, even when an existing agent was kept. The agent
            // reads the hex text, and the server keeps the bytes decoded from the same text, so
            // both sides hold the same key.
            String key = DeployUtils.encodeHex(DeployUtils.generateKey());
            // printf '%s' writes the key with no trailing newline, and chmod 600 limits the file
            // to its owner. systemctl restart falls back to the service command when it fails. The
            // && chain stops at the first failing step.
            ExecuteResponse written = console.run("mkdir -p " + AGENT_FOLDER + " && printf '%s' " + key + " > " + keyFile + " && chmod 600 " + keyFile
                    + " && (systemctl restart " + AGENT_SERVICE + " || service " + AGENT_SERVICE + " restart)");
            if (written.isFailure()) {
                throw new AgentServiceException(written.getResult(), AgentServiceConstants.REASON.SERVICE_NOT_STARTED);
            }
            HostInfo hostInfo = new HostInfo(address, credential.getUsername(), credential.getPassword())
                    .setKey(DeployUtils.decodeHex(key)).setPort(AGENT_PORT).setSshPort(installRequest.getPort(DEFAULT_SSH_PORT));
            // Up to 10 probes 3 seconds apart, about 30 seconds in all, before the agent port
            // counts as blocked.
            for (int attempt = 0; attempt < 10; attempt++) {
                if (probe(hostInfo)) {
                    return hostInfo;
                }
                Thread.sleep(3000L);
            }
            throw new AgentServiceException(AgentServiceConstants.REASON.TCP9445_BLOCKED);
        } catch (AgentServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new AgentServiceException(e, AgentServiceConstants.REASON.GENERIC);
        }
    }

    /**
     * Removes an agent this server installed; an agent registered as a VM agent belongs to the
     * user and stays.
     */
    @Override
    public void cleanup(HostInfo hostInfo) throws AgentServiceException {
        try {
            // The check is by host only, so any registered VM agent on that address is kept.
            if (transporterHostService.getVmAgentByHost(hostInfo.getHost()) != null) {
                alerter.l7info("services.agent.cleanup.kept", hostInfo.getHost());
                return;
            }
            // The uninstall is detached with nohup and &, with its output discarded, so the call
            // returns at once and its outcome is not checked.
            runCommand(hostInfo, "nohup " + AGENT_FOLDER + "/uninstall -s > /dev/null 2>&1 &");
            alerter.l7info("services.agent.cleanup.done", hostInfo.getHost());
        } catch (AgentServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new AgentServiceException(t);
        }
    }

    @Override
    public void uploadFileToAgentFolder(HostInfo hostInfo, File file, StopListener stopListener) throws SmbDeploymentServiceException {
        try (InputStream stream = Files.newInputStream(file.toPath())) {
            // The file goes through the agent, not SSH. stopListener must not be null, since the
            // method reference is bound when this line runs.
            uploadStream(hostInfo, AGENT_FOLDER + "/" + file.getName(), stream, stopListener::isStopped);
        } catch (Exception e) {
            throw new SmbDeploymentServiceException(e);
        }
    }
}
