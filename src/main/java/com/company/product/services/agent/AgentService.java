/*
 * Defines how an agent is put on a remote host and then used: install overloads take credentials
 * and a port, or a request object, and return a HostInfo. The command, environment, transfer and
 * cleanup methods take a HostInfo to address the host. Failures surface as AgentServiceException,
 * except for uploadFileToAgentFolder, which declares SmbDeploymentServiceException and so needs
 * its own catch.
 */
package com.company.product.services.agent;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface AgentService {

    void checkPrerequisites(Credential serverCredentials, Integer serverPort) throws AgentServiceException;

    /**
     * Variant of the prerequisite check that also takes an explicit timeout value.
     */
    void checkPrerequisites(Credential serverCredentials, Integer serverPort, Long timeout) throws AgentServiceException;

    HostInfo install(final Credential credential, @N final Integer port, StopListener stopListener) throws AgentServiceException;

    /**
     * Overload exposing the precheck and forceInstall flags that the three-argument form does not
     * take.
     */
    HostInfo install(final Credential credential, final Integer port, boolean precheck, boolean forceInstall, StopListener stopListener) throws AgentServiceException;

    HostInfo install(AgentInstallRequest installRequest) throws AgentServiceException;

    void cleanup(HostInfo hostInfo) throws  AgentServiceException;

    ExecuteCommandResponse runCommand(HostInfo hostInfo, String command) throws AgentServiceException;

    /**
     * Unlike the single-string form, the binary and its arguments are passed separately.
     */
    ExecuteCommandResponse runCommand(HostInfo hostInfo, String binary, String[] args) throws  AgentServiceException;

    ExecuteCommandResponse runCommand(HostInfo hostInfo, String command, OutputStream os) throws  AgentServiceException;

    String[] getEnvironmentalVariables(HostInfo hostInfo, String[] variableNames) throws AgentServiceException;

    ExecuteCommandResponse runBinary(HostInfo hostInfo, String binaryPath, String[] args) throws  AgentServiceException;

    ExecuteCommandResponse runCommand(AgentExecuteCommandRequest request) throws  AgentServiceException;

    ExecuteCommandResponse runPowershellCommand(HostInfo hostInfo, String command, OutputStream os) throws  AgentServiceException;

    /**
     * Takes a JobStopListener, whereas install and uploadFileToAgentFolder take a StopListener.
     */
    void uploadStream(HostInfo hostInfo, String path, final InputStream stream, JobStopListener stopListener) throws  AgentServiceException;

    String downloadText(HostInfo hostInfo, String path) throws AgentServiceException;

    /**
     * Returns an int rather than the content; downloadText is the variant that returns the text.
     */
    int downloadToStream(HostInfo hostInfo, String remotePath, OutputStream os) throws AgentServiceException;

    void uploadFileToAgentFolder(HostInfo hostInfo, File file, StopListener stopListener) throws SmbDeploymentServiceException;
}
