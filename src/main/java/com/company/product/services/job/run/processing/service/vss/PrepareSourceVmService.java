/*
 * Decides whether a source VM needs a guest agent for application-aware processing, log truncation
 * or file indexing, and finds or installs one. shouldSkipAgentInstallation and
 * hasFeaturesUseAgentButPermanentAgentDoesNotSupport weigh the source object's credential settings
 * against the native VSS and script-execution flags. checkVmPowerState returns an AgentHolder only
 * for VMs that are off or suspended. installAgent first probes each VM IP address for an agent
 * that is already running, and otherwise installs one by guest OS type. cleanupAgentInstall
 * removes the agent again using the HostInfo kept in an AgentHolder, and VM and credential data
 * are read from the inventory through the GenericResolver.
 */
package com.company.product.services.job.run.processing.service.vss;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.vss.call.InstallAgentResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.session.AgentSessionService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PrepareSourceVmService {
    @Autowired
    private GenericResolver gr;
    /**
     * Two AgentService beans are injected by qualifier, and installAgent and cleanupAgentInstall
     * choose one by the VM's OS type.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;
    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    protected JobService jobService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Used only in the UNKNOWN OS branch of installAgent.
     */
    @Autowired
    private AgentSessionService agentSessionService;

    /**
     * Returns true when no agent is needed, and false when one must be installed before the job
     * goes on.
     */
    public boolean shouldSkipAgentInstallation(SourceObject sourceObject, boolean isNativeVssSupported, boolean isNativeScriptExecutionSupported) {

        String exchangeCredentialVid = sourceObject.getExchangeLogTruncationCredentialVid();
        String sqlCredentialVid = sourceObject.getSqlLogTruncationCredentialVid();
        String fileIndexingCredentialVid = sourceObject.getFileIndexingCredentialVid();
        String sourceVid = sourceObject.getSourceVid();

        // A null app-aware flag is read as disabled.
        boolean appAwareEnabled = sourceObject.getAppAwareEnabled() == null ? false : sourceObject.getAppAwareEnabled();

        VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
        VirtualMachine.OS_TYPE osType = vm.getOsType();

        // A Linux VM is a valid target only when a file-indexing credential is set, so a Linux VM
        // without one is always skipped; any other OS falls through to
        // isAgentInstallationRequired. Example: Windows, app-aware on, native VSS unsupported
        // gives "required", so the method returns false.
        boolean isValidOsType = fileIndexingCredentialVid != null || !VirtualMachine.OS_TYPE.LINUX.equals(osType);

        return !isValidOsType || !isAgentInstallationRequired(appAwareEnabled, exchangeCredentialVid, sqlCredentialVid, fileIndexingCredentialVid, isNativeVssSupported, isNativeScriptExecutionSupported);
    }

    /**
     * True when Exchange or SQL log truncation is configured but script execution is not natively
     * supported. Example: an SQL credential set and isNativeScriptExecutionSupported false give
     * true. File-indexing and app-aware settings play no part here.
     */
    public boolean hasFeaturesUseAgentButPermanentAgentDoesNotSupport(SourceObject sourceObject, boolean isNativeScriptExecutionSupported) {
        String exchangeCredentialVid = sourceObject.getExchangeLogTruncationCredentialVid();
        String sqlCredentialVid = sourceObject.getSqlLogTruncationCredentialVid();

        return !isNativeScriptExecutionSupported && (exchangeCredentialVid != null || sqlCredentialVid != null);
    }

    /**
     * Returns an AgentHolder that carries only the power state when the VM is OFF or SUSPENDED,
     * and null for ON, any other state or a null state.
     */
    public AgentHolder checkVmPowerState(SourceObject sourceObject) throws Exception {
        final String sourceVid = sourceObject.getSourceVid();
        VmSummaryProvider.POWER_STATE powerState = gr.readAndReturn(
                new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
                        // When infrastructure refresh is skipped, the state is asked live from the
                        // hypervisor integration registered for the VM's hypervisor type instead
                        // of being taken from the inventory record. That path only yields ON or
                        // OFF, so SUSPENDED can only come from the stored state.
                        if (jobService.shouldSkipInfrastructureRefresh()) {
                            HypervisorDiscoveryIntegration integration = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(vm.getHvType());
                            VmSummaryProvider.POWER_STATE localPowerState = integration.isRunning(vm) ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF;
                            return (T) localPowerState;
                        } else {
                            return (T) vm.getPowerState();
                        }
                    }
                }
        );
        if (VmSummaryProvider.POWER_STATE.OFF.equals(powerState)
                || VmSummaryProvider.POWER_STATE.SUSPENDED.equals(powerState)) {
            return new AgentHolder(powerState);
        }

        return null;
    }

    /**
     * Returns a copy of the VM's IP addresses, or an immutable empty list when none are recorded.
     * installAgent uses an empty result to report VM_IP_ADDRESS_MISSING.
     */
    private List<String> getIpAddress(SourceObject sourceObject) throws Exception {

        List<String> ipAddresses = gr.readAndReturn(
                new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

                        return vm.getIpAddresses() == null ?
                                (T) Collections.<String>emptyList()
                                :
                                (T) new ArrayList<>(vm.getIpAddresses());
                    }
                }
        );

        return ipAddresses;
    }

    /**
     * Reports the outcome as an InstallAgentResponse. It gives VM_CREDENTIALS_MISSING when the
     * chosen vid is not valid and VM_IP_ADDRESS_MISSING when the VM has no IP address. Otherwise
     * it gives NONE with the HostInfo of an existing or newly installed agent. An unsupported OS
     * type throws FeatureNotSupportedException instead of returning a failure reason.
     */
    public InstallAgentResponse installAgent(SourceObject sourceObject, StopListener stopListener) throws Exception {
        String credentialVid = sourceObject.getCredentialVid();
        String exchangeCredentialVid = sourceObject.getExchangeLogTruncationCredentialVid();
        String sqlCredentialVid = sourceObject.getSqlLogTruncationCredentialVid();
        String fileIndexingVid = sourceObject.getFileIndexingCredentialVid();

        // One vid is chosen from the general, Exchange, SQL and file-indexing credentials, with
        // the general credential passed first. The same credential is then used both for probing
        // and for installing.
        String targetCredentialVid = CommonUtils.firstNonEmpty(credentialVid, exchangeCredentialVid, sqlCredentialVid, fileIndexingVid);
        if (ValidationUtils.isValidVid(targetCredentialVid)) {

            List<String> ipAddresses = getIpAddress(sourceObject);

            if (ipAddresses.isEmpty()) {
                return new InstallAgentResponse(null, InstallAgentResponse.FAILURE_REASON.VM_IP_ADDRESS_MISSING);
            }

            Credential credential = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return InventoryUtils.getExisting(gr, targetCredentialVid);
                }
            });

            // IPs are probed in list order and the first address with a running agent wins, so no
            // install happens if any address already has one. A probe that hits a transporter
            // error just moves on to the next address.
            for (String host : ipAddresses) {

                // Only the credential id is passed, because getExistingAgent reloads the full
                // credential by that id.
                CredentialDto credentialDto = new CredentialDto().setId(credential.getId());
                HostInfo hostInfo = getExistingAgent(host, credentialDto);
                if (hostInfo != null) {
                    return new InstallAgentResponse(hostInfo, InstallAgentResponse.FAILURE_REASON.NONE);
                }

            }

            String sourceVid = sourceObject.getSourceVid();
            VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
            VirtualMachine.OS_TYPE osType = vm.getOsType();
            final HostInfo hostInfo;
            // The install call gets every IP address at once, together with the credential's user
            // name and password.
            switch (osType) {
                case WINDOWS:
                    hostInfo = windowsAgentService.install(
                            new com.company.product.api.plugin.misc.Credential(ipAddresses, credential.getUsername(), credential.getPassword()),null,stopListener);
                    break;
                case LINUX:
                    hostInfo = linuxAgentService.install(
                            new com.company.product.api.plugin.misc.Credential(ipAddresses, credential.getUsername(), credential.getPassword()),null,stopListener);
                    break;
                case UNKNOWN:/*UNKNOWN os type: the installer detects the OS type itself*/
                    com.company.product.api.plugin.misc.Credential miscCredential = new com.company.product.api.plugin.misc.Credential(ipAddresses, credential.getUsername(), credential.getPassword());
                    AgentSessionContext context = new AgentSessionContext().setTryInstallAgentLinux(true);
                    hostInfo =  agentSessionService.detectAndInstallAgent(miscCredential,context, stopListener);
                    break;
                default:
                    // Any OS value other than WINDOWS, LINUX and UNKNOWN is rejected here.
                    throw new FeatureNotSupportedException("unsupported OS: " + osType.name());
            }
            return new InstallAgentResponse(hostInfo, InstallAgentResponse.FAILURE_REASON.NONE);
        }
        return new InstallAgentResponse(null, InstallAgentResponse.FAILURE_REASON.VM_CREDENTIALS_MISSING);
    }

    /**
     * Acts only when the holder carries HostInfo; a holder built from a power state has none and
     * is ignored. Only WINDOWS and LINUX VMs get a cleanup call, and any other OS type does
     * nothing.
     */
    public void cleanupAgentInstall(SourceObject sourceObject, AgentHolder holder) throws AgentServiceException {
        HostInfo hostInfo = holder.getHostInfo();
        if (hostInfo != null) {
            String sourceVid = sourceObject.getSourceVid();
            VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
            VirtualMachine.OS_TYPE osType = vm.getOsType();
            switch (osType) {
                case WINDOWS:
                    windowsAgentService.cleanup(hostInfo);
                    break;
                case LINUX:
                    linuxAgentService.cleanup(hostInfo);
                    break;
            }
        }
    }

    /**
     * Asks the transporter service whether an agent already runs on the host. If one does, it
     * builds HostInfo from the credential's user name and password, the agent's key and
     * fingerprint bytes from its runtime info, port 9445 and SSH port 22. It returns null when
     * there is no agent or the lookup throws TransporterServiceException, so installAgent can try
     * the next host. Any other failure, including one from the credential read, is wrapped in
     * AgentServiceException.
     */
    private HostInfo getExistingAgent(String host, CredentialDto credentialDto) throws AgentServiceException {
        try {
            com.company.product.services.credential.core.model.Credential credential = gr.get(com.company.product.services.credential.core.model.Credential.class, credentialDto.getId());

            TransporterHost th;
            try {
                th = transporterService.getVmAgentOnHost(host, null, credentialDto);
            } catch (TransporterServiceException ex) {

                return null;
            }

            if (th == null) {
                return null;

            } else {

                return new HostInfo(host, credential.getUsername(), credential.getPassword()).setKey(th.getRuntimeInfo().getKeyInBytes()).
                        setFingerprint(th.getRuntimeInfo().getFingerprintInBytes()).setPort(9445).setSshPort(22);
            }
        } catch (Throwable t) {
            throw new AgentServiceException(t);
        }
    }

    /**
     * An agent is needed if any one of these holds: app-aware processing without native VSS, an
     * Exchange or SQL credential without native script execution, or any file-indexing credential
     * at all. Example: app-aware with native VSS, an SQL credential with native script execution
     * and no file indexing give false.
     */
    private boolean isAgentInstallationRequired(boolean appAwareEnabled, String exchangeCredentialVid, String sqlCredentialVid, String fileIndexingCredentialVid, boolean isNativeVssSupported, boolean isNativeScriptExecutionSupported) {
        return (appAwareEnabled && !isNativeVssSupported)
                || (exchangeCredentialVid != null && !isNativeScriptExecutionSupported)
                || (sqlCredentialVid != null && !isNativeScriptExecutionSupported)
                || (fileIndexingCredentialVid != null);
    }

}
