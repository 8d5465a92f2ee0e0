/*
 * Installs and removes the agent through which a running machine is reached for recovery.
 * openAgentSession builds a credential from the stored user name and password plus the target
 * addresses, then installs the Windows agent directly or through detectAndInstallAgent. It records
 * the host info and the system kind in the session context. closeAgentSession later reads both
 * back to pick the same agent service for cleanup, so the context is the state that links the two
 * calls.
 */
package com.company.product.services.rts.rts.core.session;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The agent of an agent session: installed on the machine when the session opens, removed when it
 * closes. The machine is reached at the session's address, or at an address of its VM.
 */
@Service
public class AgentSessionService {

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    private GenericResolver gr;

    /**
     * Installs the Windows agent, or the Linux one when that fails and the session allows it. The
     * session learns which system the machine runs.
     */
    public HostInfo detectAndInstallAgent(Credential credential, AgentSessionContext context, StopListener stopListener)
            throws AgentServiceException {
        try {
            // Windows is always tried first; on success the Linux agent is never attempted.
            HostInfo hostInfo = windowsAgentService.install(newInstallRequest(credential, context, stopListener));
            context.setWindows(true);
            return hostInfo;
        } catch (AgentServiceException e) {
            // Without the Linux fallback, the Windows failure reaches the caller unchanged.
            if (!context.isTryInstallAgentLinux()) {
                throw e;
            }
            alerter.l7info("services.rts.agent.windows.failed.trying.linux", credential.getIpAddresses(), e.getMessage());
        }
        // A Linux failure propagates as is; the earlier Windows error only appears in the log.
        HostInfo hostInfo = linuxAgentService.install(newInstallRequest(credential, context, stopListener));
        context.setWindows(false);
        return hostInfo;
    }

    /**
     * Installs the agent on the machine of the session and keeps its host info in the session.
     */
    public void openAgentSession(AgentSessionContext context, StopListener stopListener) throws RtsItemRecoveryServiceException {
        try {
            // Only the user name and password of the stored credential are kept; its addresses are
            // replaced by those of this session.
            Credential credential = RtsUtils.getCredential(gr, context.getCredential());
            credential = new Credential(getAddresses(context), credential.getUsername(), credential.getPassword());
            HostInfo hostInfo;
            // A source known to be Windows gets no Linux fallback, even when the session allows
            // one.
            if (context.isSourceWindows()) {
                hostInfo = windowsAgentService.install(newInstallRequest(credential, context, stopListener));
                context.setWindows(true);
            } else {
                hostInfo = detectAndInstallAgent(credential, context, stopListener);
            }
            // The host info is what closeAgentSession later needs to remove the agent.
            context.setHostInfo(hostInfo);
            alerter.l7info("services.rts.agent.session.opened", context.getUuid(), hostInfo.getHost());
        } catch (RtsItemRecoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Removes the agent the session installed; a session without one has nothing to remove.
     */
    public void closeAgentSession(AgentSessionContext context) throws AgentServiceException {
        HostInfo hostInfo = context.getHostInfo();
        // The host info is cleared only after cleanup returns, so a failed cleanup leaves it in
        // place for another attempt, while a second call after a success does nothing.
        if (hostInfo != null) {
            (context.isWindows() ? windowsAgentService : linuxAgentService).cleanup(hostInfo);
            context.setHostInfo(null);
        }
    }

    private List<String> getAddresses(AgentSessionContext context) throws Exception {
        // An address given explicitly wins, and the VM is not consulted.
        if (context.getIpAddress() != null && !context.getIpAddress().isEmpty()) {
            return Collections.singletonList(context.getIpAddress());
        }
        VirtualMachine vm = context.getVid() == null ? null : InventoryUtils.get(gr, context.getVid());
        // The addresses are read inside the resolver's read closure: the VM is reattached and its
        // address collection initialized, then copied into a new list before the closure returns.
        List<String> addresses = vm == null ? null : gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine attached = gr.reattach(vm);
                gr.initialize(attached.getIpAddresses());
                return (T) new ArrayList<>(attached.getIpAddresses());
            }
        });
        // Having no address and no VM, a VM lookup that yields null, or a VM without addresses all
        // end here, with a message asking for the address to be entered manually.
        if (addresses == null || addresses.isEmpty()) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.recovery.server.ip.manually"));
        }
        return addresses;
    }

    private AgentInstallRequest newInstallRequest(Credential credential, AgentSessionContext context, StopListener stopListener) {
        // Port, prerequisite check, cleanup on failure and service check all come from the
        // session; an unset application type is sent as null.
        return new AgentInstallRequest().setCredential(credential).setPort(context.getPort()).setStopListener(stopListener)
                .setCheckPrerequisites(context.isCheckPrerequisites()).setRunCleanupOnFailures(context.isRunCleanupOnFailures())
                .setUseCheckService(context.isCheckService())
                .setAppType(context.getApplicationType() == null ? null : context.getApplicationType().name());
    }
}
