/*
 * Reads fault tolerance (FT) settings from vSphere VMs and records them on the stored
 * VirtualMachine entities, marking FT VMs that cannot be handled as unsupported.
 * discoverFaultToleranceVms gathers an FT primary and its secondaries, runs each through
 * VirtualMachineService.discover, and passes the resulting entity-to-vSphere map to
 * discoverFtConfig. discoverFtConfig reattaches each entity, checks host version, vCenter parent
 * and FT role, reports through the discovery alerter and saves the entity. detectPrimaryVm finds
 * the primary of a stored FT VM. Each public method wraps any Throwable in
 * FaultToleranceConfigServiceException, so callers handle one exception type.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.vmware.vim25.FaultToleranceConfigInfo;
import com.vmware.vim25.FaultTolerancePrimaryConfigInfo;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FaultToleranceService {
    /**
     * Role number that isPrimaryFtVm treats as the primary; any other role value is mapped to
     * SECONDARY.
     */
    private static final int PRIMARY_FT_VM = 1;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private GenericResolver gr;

    /**
     * A failure on any entry rolls back the saves already made for earlier entries, because
     * rollbackFor covers every Throwable and the whole loop runs in one transaction.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void discoverFtConfig(Map<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> vmMap) throws FaultToleranceConfigServiceException {
        try {
            for (Map.Entry<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> entry : vmMap.entrySet()) {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = entry.getValue();
                VirtualMachineConfigInfo config = getVmConfig(vmwareVm);
                // A VM whose managed object no longer exists in vSphere yields a null config and
                // is skipped without being saved.
                if (config == null) continue;
                VirtualMachine vm = entry.getKey();
                // Reattaching binds the entity to the current session, so its host can be read and
                // the later save applies to this transaction.
                vm = gr.reattach(vm);
                boolean supported = vm.getSupported();
                VirtualMachine.NOT_SUPPORTED_REASON notSupportedReason = null;
                FaultToleranceConfigInfo vmwareFaultToleranceInfo = config.getFtInfo();
                // True for any FT member, primary or secondary, because only the presence of FT
                // info is tested.
                boolean ftEnabled = vmwareFaultToleranceInfo != null;
                // A VM stored without a host has no host version, which counts as too old for FT.
                String esxVersion = vm.getHost() == null ? null : vm.getHost().getIdentityInfo().getVersion();
                // Only a VM that is still supported and has FT is checked; a VM already
                // unsupported keeps its stored reason, and a VM without FT keeps its flags.
                if (supported && ftEnabled) {
                    // StringUtils.compare orders null before any string, so a missing host version
                    // fails this check; the comparison is by characters, e.g. "5.5.0" gives a
                    // negative result and "6.7.0" a positive one.
                    if (StringUtils.compare(esxVersion, "6.0") < 0) {
                        supported = false;
                        notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.VERSION_NOT_SUPPORT_FT;
                    } else if (!virtualMachineService.hasVcenterParent(vm)) {
                        supported = false;
                        notSupportedReason = VirtualMachine.NOT_SUPPORTED_REASON.LU_NOT_SUPPORT_FT;
                    } else if (!isPrimaryFtVm(vmwareFaultToleranceInfo)) {
                        // A secondary is made unsupported with no reason, so the alert below falls
                        // back to the localized secondary message.
                        supported = false;
                    }
                    if (!supported)
                        alerter.l7info("vmware.services.discovery.vm.not.support.ft", InventoryTypeService.toVid(vm),
                                notSupportedReason != null ? notSupportedReason : Lang.get("vmware.services.discovery.vm.secondary"));
                    // When every check passes, this writes supported back and sets the reason to
                    // null, which clears any reason stored earlier.
                    vm.setSupported(supported);
                    vm.setNotSupportedReason(notSupportedReason);
                }
                // Built for every VM and null when FT is off, so updateFaultToleranceInfo also
                // receives null for non-FT VMs; it takes the stored instance UUID before the next
                // lines replace it with the one from vSphere.
                com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo ftInfo = getFtConfigInfo(vmwareFaultToleranceInfo, vm.getInstanceUuid());
                if (ftInfo != null) {
                    alerter.l7info("vmware.services.discovery.vm.ft", InventoryTypeService.toVid(vm), ftInfo.getRole().name());
                }
                vm.updateFaultToleranceInfo(ftInfo);
                vm.setInstanceUuid(config.getInstanceUuid());

                gr.save(vm);
            }
        } catch (Throwable t) {
            throw new FaultToleranceConfigServiceException(t);
        }
    }

    /**
     * Returns null only when the root cause is ManagedObjectNotFound; any other failure is
     * rethrown and reaches the caller's wrapper.
     */
    private VirtualMachineConfigInfo getVmConfig(com.vmware.vim25.mo.VirtualMachine vmwareVm) {
        try {
            return vmwareVm.getConfig();
        } catch (Throwable t) {
            Throwable rootCause = Utils.getRootCause(t);
            if (rootCause instanceof ManagedObjectNotFound)
                return null;
            else
                throw t;
        }
    }

    /**
     * Maps the vSphere FT info to the stored model: a role of 1 gives PRIMARY, any other value,
     * e.g. 2, gives SECONDARY; null input gives null.
     */
    private com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo getFtConfigInfo(FaultToleranceConfigInfo vmwareFaultToleranceInfo, String instanceUuid) {
        if (vmwareFaultToleranceInfo == null) return null;
        com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo ftInfo = new com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo();
        ftInfo.setInstanceUuids(vmwareFaultToleranceInfo.getInstanceUuids());
        ftInfo.setRole(isPrimaryFtVm(vmwareFaultToleranceInfo)
                ? com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo.ROLE.PRIMARY
                : com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo.ROLE.SECONDARY);
        ftInfo.setInstanceUuid(instanceUuid);
        return ftInfo;
    }

    private boolean isPrimaryFtVm(FaultToleranceConfigInfo faultToleranceConfigInfo) {
        return faultToleranceConfigInfo != null && faultToleranceConfigInfo.getRole() == PRIMARY_FT_VM;
    }

    /**
     * Expects the given VM to be an FT primary: its FT info is cast to the primary type, so a VM
     * without FT or a secondary makes the call fail and end up wrapped in
     * FaultToleranceConfigServiceException.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void discoverFaultToleranceVms(com.vmware.vim25.mo.VirtualMachine primaryVmwareVm, DiscoveryContext context, ServiceInstance si)
            throws FaultToleranceConfigServiceException {
        try {
            List<com.vmware.vim25.mo.VirtualMachine> ftVms = new ArrayList<>();
            ftVms.add(primaryVmwareVm);
            FaultTolerancePrimaryConfigInfo ftPrimaryConfigInfo = (FaultTolerancePrimaryConfigInfo) primaryVmwareVm.getConfig().getFtInfo();
            ManagedObjectReference[] secondariesVms = ftPrimaryConfigInfo.getSecondaries();
            for (ManagedObjectReference secondary : secondariesVms) {
                // Each secondary is rebuilt from its managed object id through the given service
                // instance, so it can be discovered like the primary.
                com.vmware.vim25.mo.VirtualMachine secondaryVM = VmwareUtils.createVm(secondary.getValue(), si);
                ftVms.add(secondaryVM);
            }
            Map<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> updatedMap = new HashMap<>();
            for (com.vmware.vim25.mo.VirtualMachine ftVm : ftVms) {
                DiscoveryRequest request = new DiscoveryRequest(ftVm, context);
                VirtualMachine discoverVm = virtualMachineService.discover(request);
                updatedMap.put(discoverVm, ftVm);
            }
            // The primary and all secondaries go through FT checks together, and their saves
            // happen within this method's transaction.
            discoverFtConfig(updatedMap);
        } catch (Throwable t) {
            throw new FaultToleranceConfigServiceException(t);
        }
    }

    /**
     * Returns the primary together with a flag that is true when the given VM was not itself the
     * primary and the primary had to be looked up; the VM must have stored FT info, or the call
     * fails and is wrapped.
     */
    @Transactional(readOnly = true)
    public Pair<VirtualMachine, Boolean> detectPrimaryVm(VirtualMachine ftVm) throws FaultToleranceConfigServiceException {
        try {
            ftVm = gr.reattach(ftVm);
            com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo ftInfo = ftVm.getFaultToleranceConfigInfo();
            boolean hasFTStateChange = false;
            VirtualMachine primaryVm;
            if (!ftInfo.isPrimary()) {
                primaryVm = virtualMachineService.getPrimaryVm(ftVm);
                hasFTStateChange = true;
            } else {
                primaryVm = ftVm;
            }
            return new ImmutablePair<>(primaryVm, hasFTStateChange);
        } catch (Throwable e) {
            throw new FaultToleranceConfigServiceException(e);
        }
    }
}
