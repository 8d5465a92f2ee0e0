/*
 * Checks Windows credentials over SMB and reuses an agent already running on the machine; it never
 * installs one. checkPrerequisites logs on to the C$ share and turns the root cause of a failure
 * into a reason. installOn accepts only a registered agent that answers a probe, and cleanup
 * leaves the agent in place. Commands run through cmd.exe /C with the base class's transporter
 * calls, while files for the agent folder are copied over SMB.
 */
package com.company.product.services.agent;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMBApiException;

import java.io.File;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.text.MessageFormat;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Service;

/**
 * Agents on Windows machines. The machine is reached through its administrative share; the agent
 * itself must already run there (the VM agent installer the user runs), since the share carries
 * files only and starting a program on the machine needs the agent.
 */
@Service("WindowsAgentService")
public class WindowsAgentService extends AbstractAgentService {

    /**
     * A private instance created here, not injected; prerequisite checks and uploads both go
     * through it.
     */
    private final SmbDeploymentService smbDeploymentService = new SmbDeploymentServiceImpl();

    /**
     * In emulator mode the machines are hosts of the emulated plugin, whose files the SMB
     * deployment service reaches through this agent service.
     */
    @PostConstruct
    private void init() {
        // Registration happens once, when Spring has built this bean, and only outside production
        // mode.
        if (!VersionService.isProductionMode()) {
            SmbDeploymentServiceImpl.setEmulatedHostAgent(this);
        }
    }

    @Override
    protected boolean isWindows() {
        return true;
    }

    @Override
    protected String[] shellCommand(String command) {
        return new String[]{"cmd.exe", "/C", command};
    }

    /**
     * Logging in on the administrative share proves the credentials and the rights the agent
     * needs.
     */
    @Override
    public void checkPrerequisites(Credential serverCredentials, Integer serverPort, @N Long timeout) throws AgentServiceException {
        // Only the first address is checked; it is read outside the try, so an empty list fails
        // with an unchecked exception rather than an AgentServiceException.
        String host = serverCredentials.getIpAddresses().get(0);
        try {
            // Whether the path exists does not matter; only a thrown exception fails the check.
            smbDeploymentService.exists(new HostInfo(host, serverCredentials.getUsername(), serverCredentials.getPassword()), "smb://" + host + "/C$/");
        } catch (SmbDeploymentServiceException e) {
            // The root cause decides the reason: access denied gives ACCESS_DENIED, a failed logon
            // INVALID_CREDENTIAL, a socket timeout or refused connection CONNECTION_TIMEOUT, and
            // anything else SMB2_REQUIRED.
            Throwable root = Utils.getRootCause(e);
            if (root instanceof SMBApiException && ((SMBApiException) root).getStatus() == NtStatus.STATUS_ACCESS_DENIED) {
                throw new AgentServiceException(e, AgentServiceConstants.REASON.ACCESS_DENIED);
            }
            if (root instanceof SMBApiException && ((SMBApiException) root).getStatus() == NtStatus.STATUS_LOGON_FAILURE) {
                throw new AgentServiceException(e, AgentServiceConstants.REASON.INVALID_CREDENTIAL);
            }
            if (root instanceof SocketTimeoutException || root instanceof java.net.ConnectException) {
                throw new AgentServiceException(e, AgentServiceConstants.REASON.CONNECTION_TIMEOUT);
            }
            throw new AgentServiceException(e, AgentServiceConstants.REASON.SMB2_REQUIRED);
        }
    }

    @Override
    protected HostInfo installOn(String address, AgentInstallRequest installRequest) throws AgentServiceException {
        Credential credential = installRequest.getCredential();
        // Username and password come from the request, while key, fingerprint and port come from
        // the registration. Without a registered agent that answers, the localized message names
        // the address and the reason is SERVICE_NOT_STARTED.
        HostInfo hostInfo = findRegisteredAgent(address, credential.getUsername(), credential.getPassword());
        if (hostInfo != null && probe(hostInfo)) {
            return hostInfo;
        }
        throw new AgentServiceException(Lang.get("services.agent.windows.not.installed", address), AgentServiceConstants.REASON.SERVICE_NOT_STARTED);
    }

    /**
     * The agent stays: it was installed by the user, not by this server.
     */
    @Override
    public void cleanup(HostInfo hostInfo) throws AgentServiceException {
        // Only logs, for every host, whether registered or not.
        alerter.l7info("services.agent.cleanup.kept", hostInfo.getHost());
    }

    @Override
    public void uploadFileToAgentFolder(HostInfo hostInfo, File file, StopListener stopListener) throws SmbDeploymentServiceException {
        String path = MessageFormat.format("smb://{0}/C$/Program Files/{1}/agent/{2}", hostInfo.getHost(),
                VersionService.getProductVersion().getProductName(), file.getName());
        // The file stream is closed here after the upload; only an IOException is wrapped, while
        // SMB failures pass on as they are.
        try (InputStream stream = Files.newInputStream(file.toPath())) {
            smbDeploymentService.uploadFile(new UploadFileRequest(hostInfo, path, stream, stopListener));
        } catch (java.io.IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
    }
}
