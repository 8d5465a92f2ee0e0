/*
 * Exposes VM agent operations to remote callers: downloading the installer, scanning VMs, tracking
 * per-job scan progress, and adding, connecting, updating or rejecting the transporter record that
 * represents a VM agent. Scan progress lives in maps held by TransporterService, keyed by VM vid
 * and by job UUID. scan creates a job entry, isScanned and the counting methods read it, and
 * checkAndReleaseAllVmState removes it once the job's finish count matches its VM list. Adding an
 * agent pings it, registers it and then starts a discovery. Every public method wraps any failure
 * it catches in VmAgentDiscoveryException.
 */
package com.company.product.services.agent.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.agent.VmAgentDiscoveryException;
import com.company.product.api.services.agent.VmAgentDiscoveryManagement;
import com.company.product.api.services.transporter.CertificateDetailDto;
import com.company.product.api.services.transporter.PingTransporterResponseDto;
import com.company.product.api.services.transporter.ScanAgentResponseDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantTransporterDiscoverService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterWithKeyRequest;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;
import com.company.product.services.transporter.core.operation.PingWithKeyResponse;
import com.company.product.services.transporter.facade.TransporterDtoHelperService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless facade: all scan state and persistence sit behind the injected services and the
 * resolver, so one instance can serve concurrent remote calls without its own locking.
 */
@Service
@RemotingApiAction(VmAgentDiscoveryManagement.class)
public class VmAgentDiscoveryFacade implements VmAgentDiscoveryManagement {

    /**
     * Holds the shared scanning-state maps (VM state, VM error and job finish count) that the scan
     * and progress methods read and change. It also performs ping, add, update and discovery.
     */
    @Autowired
    private TransporterService transporterService;

    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Resolver used for inventory lookups, reattaching entities, running closures inside a read
     * session via readAndReturn, and saving changed transporter hosts.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterDtoHelperService transporterDtoHelperService;

    @Autowired
    private TenantTransporterDiscoverService tenantTransporterDiscoverService;

    /**
     * Reported by connect when a non-empty master password fails the 5 to 50 range check.
     */
    private static final String MSG_MASTER_PASSWORD_INVALID = "Master password is invalid";

    /**
     * Written as the description of every agent registered through pingAndAdd.
     */
    private static final String VM_AGENT_TEXT = "VM agent";

    /**
     * Returns the installer file from TransporterService; the flag selects the Windows variant
     * when true. Any Throwable, including errors, comes back as VmAgentDiscoveryException.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public File downloadVmAgentInstaller(boolean isWindowsOs) throws VmAgentDiscoveryException {
        try {
            return transporterService.getVmAgentInstaller(isWindowsOs);
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Counts the given vids whose entry in the scanning state map is RUNNING or FINISHED. For vids
     * a, b, c with a RUNNING, b FINISHED and c absent, the result is 2. Duplicate vids are counted
     * once per occurrence, and a null list fails inside the try and is wrapped.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    public int countRunningOrFinishedState(List<String> vids) throws VmAgentDiscoveryException {
        try {
            int counter = (int) vids.stream()
                    .filter(vid -> transporterService.getScanningVMStateMap().containsKey(vid)
                            && (TransporterService.VM_AGENT_STATE.RUNNING.equals(transporterService.getScanningVMStateMap().get(vid))
                            || TransporterService.VM_AGENT_STATE.FINISHED.equals(transporterService.getScanningVMStateMap().get(vid))))
                    .count();
            return counter;
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Builds a vid-to-error map for VMs whose scan state is FINISHED. Each value comes from the
     * scanning error map and may be null if no error was recorded for that vid. Vids in any other
     * state are left out.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    public Map<String, ScanAgentResponseDto> getAlerts(List<String> vids) throws VmAgentDiscoveryException {
        try {
            Map<String, ScanAgentResponseDto> alerts = new HashMap<>();
            vids.stream()
                    .filter(vid -> transporterService.getScanningVMStateMap().containsKey(vid)
                            && TransporterService.VM_AGENT_STATE.FINISHED.equals(transporterService.getScanningVMStateMap().get(vid)))
                    .forEach(vid -> {
                        // The value returned by put is the previous mapping and is not used. A
                        // duplicate vid simply overwrites the same key.
                        ScanAgentResponseDto dto = alerts.put(vid, transporterService.getScanningVmErrorMap().get(vid));
                    });
            return alerts;
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Reports whether every VM of a job has finished, and releases the job's entry when it has. A
     * null jobUuid returns false. A job with no entry counts as 0.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    public boolean checkAndReleaseAllVmState(List<String> vids, String jobUuid) throws VmAgentDiscoveryException {
        try {
            if (jobUuid == null) return false;
            // The finish count must equal the list size exactly. With 3 vids, a count of 2 returns
            // false and leaves the entry in place, while a count of 3 passes. An empty list with
            // an unknown job also passes, since both sides are 0.
            if (vids.size() != transporterService.getCountVmAgentFinishByJobIdMap().getOrDefault(jobUuid, 0)) return false;
            // Removing the entry here makes isScanned false for this job, so a second call with
            // the same arguments returns false.
            transporterService.removeRecordInCountVmAgentFinishByJobIdMap(jobUuid);
            return true;
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * True from the moment scan registers the job until checkAndReleaseAllVmState removes its
     * entry.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    public boolean isScanned(String jobId) throws VmAgentDiscoveryException {
        try {
            return transporterService.getCountVmAgentFinishByJobIdMap().containsKey(jobId);
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Applies edited settings to an existing transporter record. It re-pings with the new values
     * when the certificate changes, then starts a discovery if the update reports changes. Access
     * is decided by the canSave check in PreAuthorize.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@TransporterFacadeSecurityCheckService.canSave(authentication, #dto)")
    public Long update(TransporterHostDto dto) throws VmAgentDiscoveryException {
        try {

            // The master password always comes from the referenced credential and replaces
            // whatever the DTO carried. It is used both for the ping below and in the update
            // request.
            final Credential credential = InventoryUtils.get(gr, dto.getCredentialVid());
            dto.setMasterPassword(credential.getPassword());

            VirtualMachine sourceVM = InventoryUtils.getExisting(gr, dto.getVmVid());
            // Stays null for VMs that are not ProxyTransporterAware, in which case the ping and
            // the discovery are sent without a proxy transporter.
            TransporterHost proxyTransporterHost = null;
            try {
                if (sourceVM instanceof ProxyTransporterAware && Objects.nonNull(sourceVM)) {
                    proxyTransporterHost = getProxyTransporter(sourceVM);
                }
            } catch (Exception e) {
                throw new VmAgentDiscoveryException(e);
            }

            // Fails with "common.no.item" if no transporter exists for the DTO id, so the update
            // never creates a record.
            TransporterHost transporterHost = getTransporter(dto.getId());
            boolean preventModification = transporterHost.getPreventModification();

            // With prevent-modification set, only a change of host is refused; the other fields
            // still go through.
            if (preventModification && !dto.getHost().equals(transporterHost.getHost())) {
                throw new VmAgentDiscoveryException(Lang.get("common.prevent.modification"));
            }

            UpdateTransporterRequest request = new UpdateTransporterRequest();

            // For a certificate change, the new connection settings are pinged first. Fingerprint
            // and UUID are copied into the request only when the ping has no error and returns a
            // fingerprint; otherwise the update is sent without them.
            if (dto.isChangeCertificate()) {
                PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
                RuntimeInfo ri = new RuntimeInfo()
                        .setPassword(dto.getMasterPassword());
                TransporterHost th = new TransporterHost()
                        .setId(dto.getId())
                        .setName(dto.getName())
                        .setHost(dto.getHost())
                        .setPort(dto.getPort())
                        .setDataPortRangeStart(dto.getDataPortRangeStart())
                        .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                        .setLoadFactor(dto.getLoadFactor())
                        .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                        .setRuntimeInfo(ri);
                pingTransporterRequest.setTransporterHost(th);
                pingTransporterRequest.setProxyTransporterHost(proxyTransporterHost);
                PingTransporterResponse pingTransporterResponse = transporterService.ping(pingTransporterRequest);
                if (pingTransporterResponse.getError() == null && pingTransporterResponse.getFingerprint() != null) {
                    request.setFingerprint(pingTransporterResponse.getFingerprint())
                            .setUuid(pingTransporterResponse.getUuid());
                }
            }

            // Compared against the stored record before the update. A changed host sends false for
            // monitorAddressChanges; an unchanged host sends null.
            boolean hasHostAddressChanged = !transporterHost.getHost().equals(dto.getHost());
            request.setId(dto.getId())
                    .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                    .setDisableDebugLoggingDate(dto.getDisableDebugLoggingDate())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setHost(dto.getHost())
                    .setPort(dto.getPort())
                    .setDataPortRangeStart(dto.getDataPortRangeStart())
                    .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                    .setLoadFactor(dto.getLoadFactor())
                    .setAdditionalLoadFactor(dto.getAdditionalLoadFactor())
                    .setMonitorAddressChanges(hasHostAddressChanged ? false : null)
                    .setProxyTransporter(dto.isProxyTransporter())
                    .setChangeCertificate(dto.isChangeCertificate())
                    .setPreSharedKey(dto.getPreSharedKey())
                    .setMasterPassword(dto.getMasterPassword())
                    .setCredentialVid(dto.getCredentialVid());


            EditTransporterResponse response = transporterService.update(request);
            StateInfo stateInfo = response.getTransporterHost().getStateInfo();

            // Changed hosts get an asynchronous, user-initiated discovery that reports errors as
            // alerts and uses the pre-shared key when that setting is on. Without changes, only
            // the master tenant in multitenancy mode pushes the updated host to its local
            // transporter copies.
            if (stateInfo.getChangeStatus().hasChanges()) {
                DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                        .setTransporterHost(response.getTransporterHost())
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);
                discoverRequest.setAsync(true)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                        .setInitiator(AbstractRequest.INITIATOR.USER);
                discoverRequest.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());
                discoverRequest.setProxyTransporterHost(proxyTransporterHost);
                transporterService.discover(discoverRequest);
            } else if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                tenantTransporterDiscoverService.doUpdateLocalTransporters(response.getTransporterHost(), false);
            }

            // The id comes from the response's host rather than the DTO.
            return response.getTransporterHost().getId();
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * The machine's parents load lazily, so its proxy transporter is read in one session.
     */
    private TransporterHost getProxyTransporter(VirtualMachine sourceVM) throws Exception {
        // The caller must pass a ProxyTransporterAware VM, because the cast inside the closure
        // fails for any other type. The result is an unchecked cast to the caller's type.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) ((ProxyTransporterAware) gr.reattach(sourceVM)).getProxyTransporterFromVm(gr);
            }
        });
    }

    /**
     * Loads a transporter host by id and turns a missing row into an assertion failure keyed
     * "common.no.item". Every exception is wrapped in VmAgentDiscoveryException.
     */
    private TransporterHost getTransporter(Long id) throws VmAgentDiscoveryException {

        try {
            TransporterHost transporterHost = gr.get(TransporterHost.class, id);
            ValidationUtils.assertNotNull(transporterHost, "common.no.item");
            return transporterHost;
        } catch (Exception e) {
            throw new VmAgentDiscoveryException(e);
        }
    }

    /**
     * Starts agent scans for a list of VMs under one job and returns the job UUID.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    public String scan(List<String> vids, String jobId) throws VmAgentDiscoveryException {
        try {
            // An empty or null jobId gets a fresh random UUID, so callers can let the server name
            // the job.
            String jobUuid = StringUtils.isEmpty(jobId) ? UUID.randomUUID().toString() : jobId;
            // Registers the job with a finish count of 0 before any scan starts, which makes
            // isScanned true for it right away.
            transporterService.addToCountVmAgentFinishByJobIdMap(jobUuid, 0);
            for (String vid: vids) {
                DiscoverTransporterRequest request = new DiscoverTransporterRequest()
                        .setJobUuid(jobUuid)
                        .setVid(vid);
                // A VM already RUNNING is not scanned twice. Instead,
                // computeCountVmAgentFinishByJobIdMap is called for this job, so the job's count
                // still covers that VM.
                if (TransporterService.VM_AGENT_STATE.RUNNING.equals(transporterService.getScanningVMStateMap().get(vid))) {
                    transporterService.computeCountVmAgentFinishByJobIdMap(request.getJobUuid());
                    continue;
                }
                // Scans run asynchronously and are skipped when their lock cannot be taken, so
                // this loop returns without waiting for any agent.
                request.setAsync(true)
                        .setSkipOnLockFail(true)
                        .setInitiator(AbstractRequest.INITIATOR.USER);
                transporterService.scanAgent(request);
            }
            // Callers pass this UUID back to isScanned and checkAndReleaseAllVmState.
            return jobUuid;
        } catch (Exception t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Registers a VM agent. It pings the given host and, if that fails for a powered-on VM, pings
     * each of the VM's IP addresses instead. A reachable agent is added with fixed port settings
     * and a discovery is started. Failures to connect come back as a DTO with available false
     * rather than as an exception.
     */
    private PingTransporterResponseDto pingAndAdd(TransporterHostDto dto) throws VmAgentDiscoveryException {
        try {
            // Stays null until one of the VM's own addresses answers; it falls back to the DTO
            // host further down.
            String host = null;
            String vid = dto.getVmVid();
            String ipAddress = dto.getHost();
            RuntimeInfo ri = new RuntimeInfo();
            // The port, data port range, load factor and logging level set here are the same
            // values used in the add request below, so the pinged settings match the stored ones.
            TransporterHost transporterHost = new TransporterHost()
                    .setName(dto.getName())
                    .setHost(ipAddress)
                    .setPort(9445)
                    .setDataPortRangeStart(9448)
                    .setDataPortRangeEnd(10000)
                    .setLoadFactor(6)
                    .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, TransporterHostDto.LOGGING_LEVEL.AUTO))
                    .setRuntimeInfo(ri);
            PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
            pingTransporterRequest.setTransporterHost(transporterHost);
            PingTransporterResponse pingTransporterResponse = transporterService.ping(pingTransporterRequest);

            // The fallback applies only when the first ping failed and the DTO names a VM. Without
            // a vid, the first error is returned as is.
            if (pingTransporterResponse.getError() != null && vid != null) {

                VirtualMachine sourceVM = InventoryUtils.getExisting(gr, vid);
                // try to resolve ip address of vm agent

                if (!(sourceVM instanceof VirtualMachine)) {
                    return new PingTransporterResponseDto()
                            .setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.NO_INSTALLED_VM_AGENT.toString());
                }

                // Only powered-on VMs are probed by IP. For any other power state, the failed
                // first response is reported below.
                if (sourceVM.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
                    // Reattaching and initializing the IP collection inside the read session loads
                    // the lazy list before the session ends, so it can be iterated afterwards.
                    ExecuteAndReturnClosure closure = new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() {
                            VirtualMachine vm = gr.reattach(sourceVM);
                            gr.initialize(vm.getIpAddresses());
                            return (T) vm.getIpAddresses();
                        }
                    };

                    List<String> ipAddresses = (List<String>) gr.readAndReturn(closure);
                    // A running VM with no known addresses is reported as having no installed
                    // agent, with available false.
                    if (ipAddresses.isEmpty()) return new PingTransporterResponseDto()
                                .setAvailable(false)
                                .setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.NO_INSTALLED_VM_AGENT.toString());

                    // Each address is set on transporterHost and the same request is pinged again.
                    // The first address without an error wins. If only the second of two addresses
                    // answers, host becomes the second one and the response holds its UUID and
                    // fingerprint.
                    for (String ipAddressTmp: ipAddresses) {
                        transporterHost.setHost(ipAddressTmp);
                        pingTransporterResponse = transporterService.ping(pingTransporterRequest);
                        if (pingTransporterResponse.getError() == null) {
                            host = ipAddressTmp;
                            break;
                        }
                    }

                    // The VM name replaces the DTO name. If the VM has no name, the answering
                    // address is used instead, which is still null when no address answered.
                    String vmName = sourceVM.getName();
                    transporterHost.setName(vmName != null ? vmName : host);
                }
            }

            // When no VM address was chosen, the DTO address is used, which covers the case where
            // the first ping succeeded.
            if (host == null) host = ipAddress;
            // If every ping failed, the last error is returned along with the last address tried.
            if (pingTransporterResponse.getError() != null)
                return new PingTransporterResponseDto()
                            .setAvailable(false)
                            .setError(pingTransporterResponse.getError().toString())
                            .setHost(transporterHost.getHost());

            // The agent is stored with its certificate already ACCEPTED, address monitoring off,
            // not local, linked to the VM vid, and with the UUID and fingerprint from the
            // successful ping.
            AddTransporterRequest request = new AddTransporterRequest()
                    .setName(transporterHost.getName())
                    .setDescription(VM_AGENT_TEXT)
                    .setHost(host)
                    .setUuid(pingTransporterResponse.getUuid())
                    .setPort(9445)
                    .setDataPortRangeStart(9448)
                    .setDataPortRangeEnd(10000)
                    .setLoadFactor(6)
                    .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, TransporterHostDto.LOGGING_LEVEL.AUTO))
                    .setAdditionalLoadFactor(0)
                    .setFirewalled(false)
                    .setPreventModification(false)
                    .setMonitorAddressChanges(false)
                    .setLocal(false)
                    .setVmVid(vid)
                    .setPreSharedKey(dto.getPreSharedKey())
                    .setMasterPassword(dto.getMasterPassword())
                    .setCredentialVid(dto.getCredentialVid())
                    .setCertificate(AddTransporterRequest.CERTIFICATE_STATUS.ACCEPTED)
                    .setFingerprint(pingTransporterResponse.getFingerprint());

            // The ping response is passed along with the request. An error in the add response is
            // returned as an unavailable DTO carrying the chosen host.
            EditTransporterResponse response = transporterService.addVmAgent(request, pingTransporterResponse);
            TransporterHost th = response.getTransporterHost();

            if (response.getError() != null) {
                return new PingTransporterResponseDto()
                            .setAvailable(false)
                            .setError(response.getError().toString())
                            .setHost(host);
            }

            DiscoverTransporterRequest discoverRequest =  new DiscoverTransporterRequest()
                    .setTransporterHost(th)
                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);
            // When the stored name is "-", discovery runs synchronously and finishes before the
            // computer name is queried below. Any other name lets discovery run asynchronously.
            discoverRequest.setAsync(!th.getName().equals("-"))
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            boolean presharedKeySettingEnabled = transporterService.isPresharedKeyEnabled();

            // The use-key flag is set only when the pre-shared key setting is on; otherwise the
            // request keeps its default.
            if (presharedKeySettingEnabled) {
                discoverRequest.setUseKeyForTransporter(presharedKeySettingEnabled);
            }
            transporterService.discover(discoverRequest);

            // The "-" name is replaced by the computer name the agent reports, if it reports one.
            if (th.getName().equals("-")) {
                String computerName = transporterService.getComputerNameViaVmAgent(th);
                if (computerName != null) {
                    transporterService.updateName(th, computerName);
                }
            }
            return new PingTransporterResponseDto().setAvailable(true);
        } catch (Exception t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Looks up the credential, uses its password as the master password, and delegates to
     * pingAndAdd. An exception from pingAndAdd is wrapped once more here.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    public PingTransporterResponseDto saveAgent(TransporterHostDto request) throws VmAgentDiscoveryException {
        try {
            final Credential credential = InventoryUtils.get(gr, request.getCredentialVid());
            request.setMasterPassword(credential.getPassword());
            return pingAndAdd(request);
        } catch (Exception t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Tests a connection to an agent in two steps: a plain ping, then a ping with the returned key
     * and certificate. It returns version, UUID, key and certificate details. The credential and
     * VM lookups run before the try, so their failures are not wrapped.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public PingTransporterResponseDto connect(TransporterHostDto dto, boolean checkState) throws VmAgentDiscoveryException {
        Credential credential = InventoryUtils.get(gr, dto.getCredentialVid());
        String masterPassword = credential.getPassword();
        VirtualMachine sourceVM = InventoryUtils.getExisting(gr, dto.getVmVid());
        TransporterHost proxyTransporterHost = null;
        try {
            if (sourceVM instanceof ProxyTransporterAware) {
                proxyTransporterHost = getProxyTransporter(sourceVM);
            }
        } catch (Exception e) {
            throw new VmAgentDiscoveryException(e);
        }


        // An empty password becomes null and skips validation. A non-empty one must pass
        // assertInRange with bounds 5 and 50, for example a 3-character password fails with
        // MSG_MASTER_PASSWORD_INVALID.
        if (!StringUtils.isEmpty(masterPassword))
            ValidationUtils.assertInRange(masterPassword, 5, 50, MSG_MASTER_PASSWORD_INVALID);
        else masterPassword = null;

        try {
            // Starts from the global allow-any-certificate setting; it is forced to true further
            // down for a certificate that is not self-signed.
            boolean acceptTransCert = transporterService.isAllowAnyCertificate();
            PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();

            RuntimeInfo ri = new RuntimeInfo()
                    .setPassword(masterPassword);

            TransporterHost th = new TransporterHost()
                    .setId(dto.getId())
                    .setName(dto.getName())
                    .setHost(dto.getHost())
                    .setPort(dto.getPort())
                    .setDataPortRangeStart(dto.getDataPortRangeStart())
                    .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                    .setLoadFactor(dto.getLoadFactor())
                    .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                    .setRuntimeInfo(ri);

            // Only when the VM already has a registered transporter does the ping check state and
            // take the allow-any-certificate setting. The host's id is then replaced with that
            // transporter's id, whatever the DTO said.
            if (dto.getVmVid() != null && transporterService.getByVmVid(dto.getVmVid()) != null) {
                pingTransporterRequest.setCheckState(checkState)
                        .setAllowAnyCertificate(transporterService.isAllowAnyCertificate());
                    th.setId(transporterService.getByVmVid(dto.getVmVid()).getId());
            }
            pingTransporterRequest.setTransporterHost(th);
            pingTransporterRequest.setProxyTransporterHost(proxyTransporterHost);
            PingTransporterResponse pingTransporterResponse = transporterService.ping(pingTransporterRequest);

            // The key is read before the error check. It is later placed in the runtime info,
            // saved on an existing VMAGENT record and returned as the pre-shared key.
            String key = pingTransporterResponse.getKey();

            // On a ping error, the host reported by the response is returned, which may differ
            // from the DTO host.
            if (pingTransporterResponse.getError() != null) {
                String error = pingTransporterResponse.getError().toString();
                return new PingTransporterResponseDto().setAvailable(false)
                                                       .setHost(pingTransporterResponse.getHost())
                                                       .setError(error);
            }

            // The certificate may be absent, in which case both validity dates stay null.
            X509Certificate cert = pingTransporterResponse.getCertificate();
            Date validFrom = null;
            Date validTo = null;
            if (cert != null) {
                validFrom = cert.getNotBefore();
                validTo = cert.getNotAfter();
            }

            CertificateDetailDto certificateDetailDto = new CertificateDetailDto()
                    .setValidFrom(validFrom)
                    .setValidTo(validTo);

            // The second ping uses what the first one reported: host, UUID, master password, key
            // and fingerprint all overwrite the values built from the DTO.
            th.setHost(pingTransporterResponse.getHost());
            th.getRuntimeInfo()
                    .setUuid(pingTransporterResponse.getUuid())
                    .setPassword(pingTransporterResponse.getMasterPassword())
                    .setKey(key)
                    .setFingerprint(pingTransporterResponse.getFingerprint());

            PingTransporterWithKeyRequest pingTransporterWithKeyRequest = new PingTransporterWithKeyRequest(th, cert);
            pingTransporterWithKeyRequest.setProxyTransporterHost(proxyTransporterHost);
            PingWithKeyResponse pingWithKeyResponse = transporterService.pingWithKey(pingTransporterWithKeyRequest);

            // Any result other than OK is returned as an error. At this point the certificate
            // details contain only the validity dates.
            if (pingWithKeyResponse.getResult() != PingWithKeyResponse.RESULT.OK) {
                String error = pingWithKeyResponse.getResult().toString();
                return new PingTransporterResponseDto().setAvailable(false)
                                                       .setHost(th.getHost())
                                                       .setCertificateDetailDto(certificateDetailDto)
                                                       .setError(error);
            }
            // An id of 0 means no stored record is updated. Otherwise the record must exist, and
            // only a VMAGENT record gets the validated password, the key and the fingerprint
            // saved. The password saved is the local masterPassword, not the one returned by the
            // ping.
            if (dto.getId() != 0) {
                TransporterHost transporterHost = getTransporter(dto.getId());
                if (transporterHost.getType().equals(TransporterHost.TYPE.VMAGENT)) {
                    transporterHost.getRuntimeInfo()
                            .setPassword(masterPassword)
                            .setKey(key)
                            .setFingerprint(pingTransporterResponse.getFingerprint());
                    gr.save(transporterHost);
                }
            }

            // A certificate that is not self-signed is always marked acceptable, regardless of the
            // global setting.
            if (cert != null && !CertificateUtils.isSelfSignedCertificate(cert)) acceptTransCert = true;

            certificateDetailDto.setFingerprint(pingTransporterResponse.getFingerprint());
            // The fingerprint is always set; issuer, subject, algorithms, public key and signature
            // are filled only when a certificate was returned.
            if (cert != null) {
                certificateDetailDto.setIssuedBy(cert.getIssuerDN().getName())
                                    .setIssuedFor(cert.getSubjectDN().getName())
                                    .setSignatureAlgorithmId(cert.getSigAlgOID())
                                    .setPublicKey(cert.getPublicKey().getEncoded())
                                    .setCertificateSignatureAlgorithm(cert.getSigAlgName())
                                    .setSignature(cert.getSignature());
            }

            return new PingTransporterResponseDto().setAvailable(true)
                                                   .setVersionNumber(pingTransporterResponse.getVersion())
                                                   .setUuid(pingTransporterResponse.getUuid())
                                                   .setPreSharedKey(key)
                                                   .setAcceptTransCert(acceptTransCert)
                                                   .setCertificateDetailDto(certificateDetailDto);
        } catch(Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Read-only lookup of the agent registered for a VM vid. A null id is rejected with
     * "common.error.empty.value". The null check applies to the reattached value, and a null
     * result means no DTO is returned.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Transactional(readOnly = true)
    public TransporterHostDto getVmAgentByVmId(String id) throws VmAgentDiscoveryException {
        try {

            ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");
            TransporterHost th = transporterService.getByVmVid(id);
            th = gr.reattach(th);
            return th != null ? transporterDtoHelperService.toDto(th) : null;
        } catch (Exception e) {
            throw new VmAgentDiscoveryException(e);
        }
    }

    /**
     * Marks the stored agent's certificate as REJECTED and refreshes its credential vid and
     * password from the referenced credential before saving. It returns the record id and fails if
     * the id is unknown.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@TransporterFacadeSecurityCheckService.canSave(authentication, #dto)")
    public Long rejectCertificateVmAgent(TransporterHostDto dto) throws VmAgentDiscoveryException {
        try {

            TransporterHost transporterHost = getTransporter(dto.getId());

            transporterHost.getRuntimeInfo()
                    .setCertificate(RuntimeInfo.CERTIFICATE_STATUS.REJECTED);
            transporterHost.setCredentialVid(dto.getCredentialVid());
            final Credential credential = InventoryUtils.get(gr, dto.getCredentialVid());
            transporterHost.getRuntimeInfo()
                    .setPassword(credential.getPassword());

            gr.save(transporterHost);

            return transporterHost.getId();
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Read-only lookup through TransporterHostService by host. It returns the DTO, or null when no
     * VM agent has that host.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Transactional(readOnly = true)
    public TransporterHostDto getByHost(String host) throws VmAgentDiscoveryException {
        try {
            TransporterHost th = transporterHostService.getVmAgentByHost(host);
            return th != null ? transporterDtoHelperService.toDto(th) : null;
        } catch (Exception e) {
            throw new VmAgentDiscoveryException(e);
        }
    }
}
