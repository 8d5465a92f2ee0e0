/*
 * Adds transporters registered by address and VM agents, both through create, which builds the
 * TransporterHost in the CREATE_PENDING state and saves it. scanAgent drives VM-agent discovery
 * and reports through three shared maps keyed by VM vid and job uuid. It finds the VM, skips it if
 * already registered, searches its addresses for an agent, pings that agent, registers it through
 * addVmAgent and discovers it synchronously. The script methods upload, run and delete a script on
 * an agent using its stored credential or an empty password credential. They pick sh or Windows
 * commands by isLinuxTransporter.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.services.transporter.ScanAgentResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.rts.rts.core.upload.UploadResource;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Transporters added by address (GENERIC and the other types without their own operation) and VM
 * agents: adding, editing, finding the agents installed in VMs, and running scripts through an
 * agent.
 */
@Component
public class ManageTransporterOperation extends AbstractManageTransporterOperation {

    /**
     * Port used both for pinging a VM agent and for the record registered for it, unlike the 9446
     * default used for other transporters.
     */
    private static final int VM_AGENT_PORT = 9445;
    /**
     * Applied to both running and deleting scripts, so each command may take up to 600 seconds (10
     * minutes).
     */
    private static final int SCRIPT_TIMEOUT_SECONDS = 600;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * These types keep no deployment info of their own.
     */
    @Override
    protected void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request) {
    }

    /**
     * assertCanAdd runs before anything is built, so if it throws, no record is saved and no event
     * is sent. A request without a type becomes GENERIC.
     */
    public EditTransporterResponse add(AddTransporterRequest request) throws TransporterServiceException {
        try {
            assertCanAdd();
            TransporterHost th = create(request, request.getType() == null ? TransporterHost.TYPE.GENERIC : request.getType());
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * An agent whose identity is already registered is not added twice: the registered host comes
     * back with the ID_ALREADY_EXISTED error.
     */
    public EditTransporterResponse addVmAgent(AddTransporterRequest request, PingTransporterResponse pingTransporterResponse) throws TransporterServiceException {
        try {
            // The uuid checked is the one the ping reported, which scanAgent also copies into the
            // request.
            TransporterHost existing = transporterHostService.getByUuid(pingTransporterResponse.getUuid());
            if (existing != null) {
                // No record is created and no event is sent on this path. Callers detect the
                // duplicate through getError.
                return new EditTransporterResponse(existing, PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.ID_ALREADY_EXISTED);
            }
            TransporterHost th = create(request, TransporterHost.TYPE.VMAGENT);
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * The new host waits for its first discovery (creation pending).
     */
    private TransporterHost create(AddTransporterRequest request, TransporterHost.TYPE type) {
        // The certificate status is mapped by enum name, so the request's constant must also exist
        // in RuntimeInfo.CERTIFICATE_STATUS, or valueOf throws IllegalArgumentException. For
        // example, ACCEPTED maps to RuntimeInfo's ACCEPTED.
        RuntimeInfo ri = new RuntimeInfo()
                .setUuid(request.getUuid())
                .setFingerprint(request.getFingerprint())
                .setCertificate(request.getCertificate() == null ? null : RuntimeInfo.CERTIFICATE_STATUS.valueOf(request.getCertificate().name()));
        applySecrets(ri, request);
        if (!request.isChangeCertificate()) {
            ri.setFingerprint(request.getFingerprint());
        }

        // Nulls are filled with defaults: a null description becomes "", a null additional load
        // factor 0, and a null logging level AUTO. The four Boolean flags become false unless they
        // are exactly TRUE.
        TransporterHost th = new TransporterHost()
                .setType(type)
                .setName(request.getName())
                .setDescription(request.getDescription() == null ? "" : request.getDescription())
                .setHost(request.getHost())
                .setPort(request.getPort())
                .setDataPortRangeStart(request.getDataPortRangeStart())
                .setDataPortRangeEnd(request.getDataPortRangeEnd())
                .setLoadFactor(request.getLoadFactor())
                .setAdditionalLoadFactor(request.getAdditionalLoadFactor() == null ? 0 : request.getAdditionalLoadFactor())
                .setLoggingLevel(request.getLoggingLevel() == null ? TransporterHost.LOGGING_LEVEL.AUTO : request.getLoggingLevel())
                .setDisableDebugLoggingDate(request.getDisableDebugLoggingDate())
                .setIsProxyTransporter(request.isProxyTransporter())
                .setTransporterPool(request.getTransporterPool())
                .setAllowVmwarevSphereCapability(request.getAllowVmwarevSphereCapability())
                .setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability())
                .setVmVid(request.getVmVid())
                .setCredentialVid(request.getCredentialVid())
                .setStateInfo(StateInfo.createAfterInitialCreationState())
                .setRuntimeInfo(ri)
                .setLocal(Boolean.TRUE.equals(request.getLocal()))
                .setMonitorAddressChanges(Boolean.TRUE.equals(request.getMonitorAddressChanges()))
                .setPreventModification(Boolean.TRUE.equals(request.getPreventModification()))
                .setFirewalled(Boolean.TRUE.equals(request.getFirewalled()))
                .setAdded(DatetimeUtils.getCurrentDatetime());

        // The state fields are set after applyEditChanges, so the alert, CREATE_PENDING, status
        // NONE, state OK and progress 0 are what gets saved. These override what
        // createAfterInitialCreationState produced.
        th.applyEditChanges();
        th.setUpdated(DatetimeUtils.getCurrentDatetime());
        th.getStateInfo().setAlert(null).setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);
        // th is replaced by the value gr.save returns, and that value is what is logged and
        // returned.
        th = gr.save(th);
        alerter.l7info(Options.prefixedBy(th), "services.transporter.created", th.getName(), th.toString());
        return th;
    }

    /**
     * Looks for an agent in the VM the request names, on each of its addresses in turn, and
     * registers the first one found. The VM's state goes RUNNING while it is scanned and FINISHED
     * after; a failure is kept for the VM, and the job's count of finished VMs goes up in any case.
     */
    public void scanAgent(DiscoverTransporterRequest request, Map<String, TransporterService.VM_AGENT_STATE> stateMap,
                          Map<String, ScanAgentResponseDto> errorMap, Map<String, Integer> countMap) throws TransporterServiceException {
        // The VM is marked RUNNING and any error left from an earlier scan of the same vid is
        // cleared, so a rescan starts clean.
        String vid = request.getVid();
        stateMap.put(vid, TransporterService.VM_AGENT_STATE.RUNNING);
        errorMap.remove(vid);
        VirtualMachine vm = null;
        try {
            // vm stays null if this lookup throws, and toError in the catch then records a null
            // name.
            vm = InventoryUtils.getExisting(gr, vid);
            TransporterHost registered = gr.getSingleByAttribute(TransporterHost.class, null, "vmVid", vid);
            // A VM already linked to a host through vmVid ends quietly, with no error entry. The
            // finally block still marks it FINISHED and counts it.
            if (registered != null) {
                return;
            }
            List<String> ipAddresses = hypervisorDiscoveryService.getIpAddresses(vm);
            String agentAddress = null;
            // The first address where an agent is found wins, in the order the hypervisor service
            // returns them. An empty list leaves agentAddress null.
            for (String ipAddress : ipAddresses) {
                if (transporterService.checkVmAgentExistingOnHost(ipAddress)) {
                    agentAddress = ipAddress;
                    break;
                }
            }
            if (agentAddress == null) {
                errorMap.put(vid, toError(vid, vm, null, PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.NO_INSTALLED_VM_AGENT.toString(),
                        Lang.get("services.vm.agent.not.installed", vm.getName())));
                // This and the other early returns leave their error only in errorMap, so the
                // caller sees a normal return.
                return;
            }

            // This probe object is used only for the ping and is never saved. It uses port 9445,
            // data ports 9448–10000 and a load factor of 6.
            TransporterHost probe = new TransporterHost().setType(TransporterHost.TYPE.VMAGENT).setName(vm.getName()).setHost(agentAddress)
                    .setPort(VM_AGENT_PORT).setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setRuntimeInfo(new RuntimeInfo());
            PingTransporterResponse ping = transporterService.ping(new PingTransporterRequest().setTransporterHost(probe));
            if (ping.getError() != null) {
                errorMap.put(vid, toError(vid, vm, agentAddress, ping.getError().toString(),
                        transporterService.buildErrorMessage(ping.getError(), vm.getName(), agentAddress, VM_AGENT_PORT)));
                return;
            }

            // The uuid and fingerprint come from the ping, and the certificate is marked ACCEPTED
            // for that fingerprint. vmVid links the record to the VM, and that link is what the
            // registered check above finds on a later scan.
            AddTransporterRequest addRequest = new AddTransporterRequest()
                    .setName(vm.getName())
                    .setDescription(Lang.get("services.vm.agent.description"))
                    .setHost(agentAddress)
                    .setUuid(ping.getUuid())
                    .setPort(VM_AGENT_PORT)
                    .setDataPortRangeStart(9448)
                    .setDataPortRangeEnd(10000)
                    .setLoadFactor(6)
                    .setAdditionalLoadFactor(0)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                    .setLocal(false)
                    .setFirewalled(false)
                    .setPreventModification(false)
                    .setMonitorAddressChanges(false)
                    .setVmVid(vid)
                    .setCertificate(AddTransporterRequest.CERTIFICATE_STATUS.ACCEPTED)
                    .setFingerprint(ping.getFingerprint());
            EditTransporterResponse added = addVmAgent(addRequest, ping);
            // An error here means the pinged uuid already belongs to a registered host. The
            // message names that host.
            if (added.getError() != null) {
                errorMap.put(vid, toError(vid, vm, agentAddress, added.getError().toString(),
                        Lang.get("services.vm.agent.already.registered", added.getTransporterHost().getName())));
                return;
            }
            DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(added.getTransporterHost());
            // Discovery is synchronous, so it finishes before the finally block marks the VM
            // FINISHED.
            discoverRequest.setAsync(false).setInitiator(AbstractRequest.INITIATOR.USER);
            transporterService.discover(discoverRequest);
        } catch (Throwable t) {
            // Every throwable is recorded as OTHER with no host and then rethrown wrapped. A
            // TransporterServiceException raised inside is therefore wrapped again.
            errorMap.put(vid, toError(vid, vm, null, PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.OTHER.toString(), Utils.getDescription(t)));
            throw new TransporterServiceException(t);
        } finally {
            // Runs on every path, including the early returns, so every scanned vid ends up
            // FINISHED.
            stateMap.put(vid, TransporterService.VM_AGENT_STATE.FINISHED);
            if (request.getJobUuid() != null) {
                // computeIfPresent raises a count only for a job uuid already in the map; for
                // example, {job: 3} becomes {job: 4}. An absent job creates no entry, and a null
                // job uuid is skipped entirely.
                countMap.computeIfPresent(request.getJobUuid(), (k, v) -> v + 1);
            }
        }
    }

    private static ScanAgentResponseDto toError(String vid, VirtualMachine vm, String host, String error, String description) {
        return new ScanAgentResponseDto().setVid(vid).setName(vm == null ? null : vm.getName()).setHost(host)
                .setError(error).setErrorDescription(description);
    }

    /**
     * Copies the script from the classpath into the agent's working folder.
     */
    public void uploadScriptViaVmAgent(TransporterHost th, UploadResource script) throws TransporterServiceException {
        // The classpath stream is closed by try-with-resources once the upload returns or fails.
        try (InputStream stream = StreamUtils.getResourceAsStream(script.getResourcePath())) {
            transporterDiscoveryService.uploadFile(th, getCredential(th), stream, script.getName(), null);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Runs the uploaded script with its parameters and returns what it printed.
     */
    public String executeScriptViaVmAgent(TransporterHost th, UploadResource script) throws TransporterServiceException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // The parameters are joined with single spaces and no quoting. For example, "a.sh"
            // with parameters ["-x", "y"] becomes "a.sh -x y", and with no parameters just "a.sh".
            String command = script.getName() + (script.getParameters().isEmpty() ? "" : " " + String.join(" ", script.getParameters()));
            ExecuteCommandResponse response;
            if (th.isLinuxTransporter()) {
                // On Linux the command runs as the arguments "-c" and "sh <command>". Elsewhere
                // the command string is passed as is, and in both cases the printed output
                // collects in the buffer.
                response = transporterDiscoveryService.executeCommandLinux(th, getCredential(th), new String[]{"-c", "sh " + command}, output,
                        SCRIPT_TIMEOUT_SECONDS, null);
            } else {
                response = transporterDiscoveryService.executeCommand(th, getCredential(th), command, output, SCRIPT_TIMEOUT_SECONDS, null);
            }
            // A failed run throws with the exit code, and whatever output was captured is dropped.
            if (response.isFailed()) {
                throw new TransporterServiceException(Lang.get("services.vm.agent.script.failed", script.getName(), response.getExitCode()));
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (TransporterServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public void removeScriptViaVmAgent(TransporterHost th, UploadResource script) throws TransporterServiceException {
        try {
            if (th.isLinuxTransporter()) {
                // No output is collected and the response is ignored, so only a thrown exception
                // reports a problem. rm -f and del /f /q do not complain about a missing file.
                transporterDiscoveryService.executeCommandLinux(th, getCredential(th), new String[]{"-c", "rm -f " + script.getName()}, null,
                        SCRIPT_TIMEOUT_SECONDS, null);
            } else {
                transporterDiscoveryService.executeCommand(th, getCredential(th), "del /f /q " + script.getName(), null, SCRIPT_TIMEOUT_SECONDS, null);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * The credential the agent runs commands with: the one stored for it, or none.
     */
    private Credential getCredential(TransporterHost th) {
        // A vid whose credential cannot be found falls through to the empty credential, just like
        // no vid at all.
        if (th.getCredentialVid() != null) {
            Credential credential = InventoryUtils.get(gr, th.getCredentialVid());
            if (credential != null) {
                return credential;
            }
        }
        // The fallback is a PASSWORD credential with null username and password.
        return new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername(null).setPassword(null);
    }

}
