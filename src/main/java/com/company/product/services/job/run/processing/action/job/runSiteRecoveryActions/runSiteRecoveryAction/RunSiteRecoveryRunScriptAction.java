/*
 * Runs a script as a site recovery action on the target that the action details choose: this
 * server, a remote host reached over SSH or through a Windows agent, or a VMware, Hyper-V or EC2
 * virtual machine. run checks for a stop request first. It then resolves a credential and a list
 * of target addresses, and hands them to runScript, which switches on the target type and calls
 * one per-target helper. Each helper reports progress, treats exit code 0 as success and turns any
 * other result into an AlarmSr19 event passed to handleFailedAction. The fields gr and alerter and
 * the handle and report methods are inherited, since this class does not declare them.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.model.HostInfo;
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
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunScriptActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr19;
import com.company.product.services.job.run.processing.service.script.LocalExecutableRunService;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Runs a script on the action's target. The following targets are supported:
 * <ul>
 *     <li>This server</li>
 *     <li>Remote Linux server</li>
 *     <li>Remote Windows server</li>
 *     <li>VMware VM</li>
 *     <li>Amazon EC2 instance</li>
 *     <li>Hyper-V VM</li>
 * </ul>
 */
@Component
public class RunSiteRecoveryRunScriptAction extends AbstractRunSiteRecoveryAction {

    /**
     * Used only for the THIS_SERVER target, which runs the script on the machine running this job.
     */
    @Autowired
    private LocalExecutableRunService localExecutableRunService;

    /**
     * Runs the script inside a VMware guest for the VMWARE_VM target.
     */
    @Autowired
    @Qualifier("VmwareScriptExecution")
    private ScriptExecution vmwareScriptExecution;

    /**
     * Installs an agent on a Windows host, runs the script there and removes the agent again. Used
     * for REMOTE_WINDOWS_SERVER and for Hyper-V or EC2 VMs that report a Windows platform.
     */
    @Qualifier("WindowsAgentService")
    @Autowired
    private AgentService windowsAgentService;

    /**
     * The only exit code counted as success; any other code, including the -1 from
     * sshExecuteScript, produces a failure event that carries the code.
     */
    private static final int SUCCESS_EXIT_VALUE = 0;

    @Override
    public RunSiteRecoveryActionResponse run(final RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryRunScriptActionDetails actionDetails = request.getSiteRecoveryActionWithDetails().getSiteRecoveryRunScriptActionDetails();


        // A stop request ends the action before any inventory lookup or remote work is done.
        if (isStopped(request)) {
            return handleStoppedAction(request);
        }

        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        Job job = gr.reattach(action.getJob());

        // target credentials
        Credential credential;
        // A credential stored in inventory is used when the details reference one. Otherwise a
        // password-type credential is built from the inline username and password, so the
        // private-key branch of sshExecuteScript is only reached through a stored credential.
        if (actionDetails.getCredentialVid() != null) {
            credential = InventoryUtils.get(gr, actionDetails.getCredentialVid());
        } else {
            credential = new Credential()
                    .setUsername(actionDetails.getUsername())
                    .setPassword(actionDetails.getPassword())
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD);
        }

        List<String> ipAddresses = null;
        VirtualMachine vm = null;
        if (actionDetails.getTargetVid() != null) {
            // target vm
            vm = InventoryUtils.get(gr, actionDetails.getTargetVid());

            // The referenced VM no longer exists in inventory; the failure message includes the
            // target vid.
            if (vm == null) {
                // target vm does not exist in database
                AbstractJobEvent event = new AlarmSr19(job, action, Lang.get("services.jobrunner.job.action.site.recovery.action.failed.vm.not.exist.in.database", actionDetails.getTargetVid()));
                return handleFailedAction(request, event);
            }

            try {

                // The VM is fetched again inside gr.readAndReturn, and its address list is passed
                // to gr.initialize there, so the list returned out of the closure is loaded while
                // the read is still open.
                ipAddresses = (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        VirtualMachine vm = InventoryUtils.getExisting(gr, actionDetails.getTargetVid());
                        gr.initialize(vm.getIpAddresses());
                        return (T) vm.getIpAddresses();
                    }
                });

                // A VM with a null or empty address list fails the action, with its name in the
                // message.
                if (ipAddresses == null || ipAddresses.isEmpty()) {
                    AbstractJobEvent event = new AlarmSr19(job, action, getNoIpAddressErrorMessage(vm));
                    return handleFailedAction(request, event);
                }
            } catch (Exception e) {
                alerter.error(e);
            }
        } else {
            // With no target VM, the single host name or IP from the details becomes a one-element
            // address list, and vm stays null.
            ipAddresses = new ArrayList<>();
            ipAddresses.add(actionDetails.getTargetIpHostname());
        }

        return runScript(request, actionDetails, credential, ipAddresses, vm);
    }

    private RunSiteRecoveryActionResponse runScript(RunSiteRecoveryActionRequest request, SiteRecoveryRunScriptActionDetails actionDetails, Credential credential, List<String> ipAddresses, VirtualMachine vm) throws Exception {
        // A null SSH port in the details falls back to the standard port 22.
        int sshPort = actionDetails.getSshPort() != null ? actionDetails.getSshPort() : 22;

        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        Job job = gr.reattach(action.getJob());

        // Only the SSH, Windows agent and Hyper-V or EC2 branches use ipAddresses, and only the
        // SSH paths use sshPort. THIS_SERVER runs a local path, and VMWARE_VM works through the VM
        // object alone.
        switch (actionDetails.getTargetType()) {
            case THIS_SERVER:
                return runScriptInLocalServer(request, job, actionDetails.getScriptPath());
            case REMOTE_LINUX_SERVER:
                try {
                    // Reports one third of the PROGRESS_10000 scale before the remote call starts.
                    reportProgress(request, CommonConstants.PROGRESS_10000 / 3);

                    int exitCode = sshExecuteScript(credential, ipAddresses, actionDetails.getScriptPath(), sshPort);
                    if (SUCCESS_EXIT_VALUE == exitCode) {
                        return handleSucceededAction(request);
                    } else {
                        AbstractJobEvent event = new AlarmSr19(job, action, getFailedExitCodeErrorMessage(exitCode));
                        return handleFailedAction(request, event);
                    }
                } catch (Exception e) {
                    alerter.error(e);
                    AbstractJobEvent event = new AlarmSr19(job, action, Lang.get("common.reason.logs"));
                    return handleFailedAction(request, event);
                }
            case REMOTE_WINDOWS_SERVER:
                try {
                    reportProgress(request, CommonConstants.PROGRESS_10000 / 3);

                    int exitCode = windowsAgentExecuteScript(credential, ipAddresses, actionDetails.getScriptPath(), request.getStopListener());
                    if (SUCCESS_EXIT_VALUE == exitCode) {
                        return handleSucceededAction(request);
                    } else {
                        AbstractJobEvent event = new AlarmSr19(job, action, getFailedExitCodeErrorMessage(exitCode));
                        return handleFailedAction(request, event);
                    }
                } catch (AgentServiceException e) {
                    AbstractJobEvent event = new AlarmSr19(job, action, Lang.get("common.reason.logs"));
                    return handleFailedAction(request, event);
                }
            case VMWARE_VM:
                return runScriptInVmwareVm(request, job, vm, actionDetails.getScriptPath(), credential);
            case HYPERV_VM:
            case EC2_INSTANCE:
                return runScriptInHypervAwsVm(request, job, vm, ipAddresses, actionDetails.getScriptPath(), credential, sshPort, request.getStopListener());
            default:
                // Target types without a case stop the action with an exception instead of a
                // failure event.
                throw new FeatureNotSupportedException("Not support target type" + actionDetails.getTargetType());
        }
    }

    private RunSiteRecoveryActionResponse runScriptInLocalServer(RunSiteRecoveryActionRequest request, Job job, String path) throws Exception {
        // The local path reports a fixed progress value of 1200 rather than a share of
        // PROGRESS_10000.
        reportProgress(request, 1200);

        // The local runner returns only success or failure, so a failure carries a generic "script
        // not successful" message rather than an exit code.
        boolean result = localExecutableRunService.runLocalScript(path);
        if (result) {
            return handleSucceededAction(request);
        } else {
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(),
                    Lang.get("services.jobrunner.job.action.site.recovery.action.failed.script.not.successful"));
            return handleFailedAction(request, event);
        }
    }

    private RunSiteRecoveryActionResponse runScriptInVmwareVm(RunSiteRecoveryActionRequest request, Job job,
                                                              VirtualMachine vm, String path, Credential credential) throws SiteRecoveryActionExecutionServiceException {
        try {
            reportProgress(request, CommonConstants.PROGRESS_10000 / 3);

            int exitCode = vmwareScriptExecution.startProgramInGuest(vm, credential, path, "", null);
            if (SUCCESS_EXIT_VALUE == exitCode) {
                return handleSucceededAction(request);
            } else {
                AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), getFailedExitCodeErrorMessage(exitCode));
                return handleFailedAction(request, event);
            }
        } catch (Exception e) {
            alerter.error(e);
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), e.getMessage());
            return handleFailedAction(request, event);
        }
    }

    private RunSiteRecoveryActionResponse runScriptInHypervAwsVm(RunSiteRecoveryActionRequest request, Job job, VirtualMachine vm,
                                                                 List<String> ipAddresses, String path, Credential credential, int sshPort,
                                                                 StopListener stopListener) throws SiteRecoveryActionExecutionServiceException {
        try {
            reportProgress(request, CommonConstants.PROGRESS_10000 / 3);

            int exitCode;
            // The guest OS reported by the VM decides the channel: Windows goes through the agent,
            // and every other platform goes through SSH.
            if (vm.isWindowsPlatform()) {
                exitCode = windowsAgentExecuteScript(credential, ipAddresses, path, stopListener);
            } else {
                exitCode = sshExecuteScript(credential, ipAddresses, path, sshPort);
            }

            if (SUCCESS_EXIT_VALUE == exitCode) {
                return handleSucceededAction(request);
            } else {
                AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), getFailedExitCodeErrorMessage(exitCode));
                return handleFailedAction(request, event);
            }
        } catch (Exception e) {
            alerter.error(e);
            // The failure reason is built from the exception with Utils.getDescription.
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), Utils.getDescription(e));
            return handleFailedAction(request, event);
        }
    }

    /**
     * Tries the addresses in list order and returns the exit code from the first host that
     * connects and runs the script. Only a TimeoutException moves on to the next address; other
     * exceptions propagate to the caller. For example, with two addresses where the first times
     * out and the second runs the script and exits with 0, the result is 0. If every address times
     * out, or the list is empty, the result is -1, which callers report as a failed exit code.
     */
    private Integer sshExecuteScript(Credential credential, List<String> ipAddresses, String path, int sshPort) throws InterruptedException, InvalidCredentialsException, SshCommunicationServiceException, IOException, AuthenticationMethodFailed {
        EntranceCredentials entranceCredentials;
        // A PRIVATE_KEY credential authenticates with its key; every other type uses username and
        // password.
        if (CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(credential.getType())) {
            entranceCredentials = new LinuxPkiCredentials(credential.getPrivateKey(), credential.getUsername());
        } else {
            entranceCredentials = new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword());
        }

        RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), null);
        for (String ipAddress : ipAddresses) {
            // Every host is described with the UBUNTU target OS, whatever the actual distribution.
            SshConnectionInfo sshConnectionInfo = new SshConnectionInfo(ipAddress, sshPort, SshConnectionInfo.TARGET_OS.UBUNTU, entranceCredentials);

            try {
                Connection connection = ssh.connectToSsh(new ConnectRequest(sshConnectionInfo));

                ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
                ssh.configureBuilder(sshConnectionInfo, builder);
                // The script path itself is the command sent over the connection, so it must be
                // runnable as given on the remote shell.
                ExecuteRequest executeRequest = builder.reset().build(path);

                ExecuteResponse executeResponse = ssh.execCmd(executeRequest);
                return executeResponse.getExitCode();
            } catch (TimeoutException e) {
                alerter.error(e);
            }
        }

        return -1;
    }

    /**
     * All addresses go to the agent install together in one credential, using only the username
     * and password, so a private key on the credential is not passed. The finally block runs
     * cleanup whenever install returned a host, whether runCommand returns or throws. If install
     * itself fails, hostInfo stays null and there is nothing to clean up.
     */
    private Integer windowsAgentExecuteScript(Credential credential, List<String> ipAddresses, String path, StopListener stopListener) throws AgentServiceException {
        HostInfo hostInfo = null;

        try {
            hostInfo = windowsAgentService.install(new com.company.product.api.plugin.misc.Credential(ipAddresses, credential.getUsername(), credential.getPassword()), null, stopListener);

            ExecuteCommandResponse response = windowsAgentService.runCommand(hostInfo, path);
            // The agent's exit code is returned unchanged, and the callers compare it with
            // SUCCESS_EXIT_VALUE.
            return response.getExitCode();
        } finally {
            if (hostInfo != null) {
                windowsAgentService.cleanup(hostInfo);
            }
        }
    }

    /**
     * The localized message embeds the exit code, for example -1 after every SSH address timed
     * out.
     */
    private String getFailedExitCodeErrorMessage(Integer exitCode) {
        return Lang.get("services.jobrunner.job.action.site.recovery.action.failed.script.exit.code", exitCode);
    }

    private String getNoIpAddressErrorMessage(VirtualMachine vm) {
        return Lang.get("services.jobrunner.job.action.site.recovery.action.failed.empty.ipaddress", vm.getName());
    }
}
