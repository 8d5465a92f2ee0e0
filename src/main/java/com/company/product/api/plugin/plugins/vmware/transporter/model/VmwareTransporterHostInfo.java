/*
 * Describes a transporter that runs inside a VM by adding the VM identifier and its hypervisor
 * host to the generic TransporterHostInfo. Only getters are generated, so both extra fields are
 * set once, in the constructor, and this class offers no way to change them afterwards.
 */
package com.company.product.api.plugin.plugins.vmware.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;

/**
 * A transporter that runs as a VM: its address and the hypervisor host and VM it runs on.
 */
@Getter
public class VmwareTransporterHostInfo extends TransporterHostInfo {

    private String vmIdentifier;
    private VmwareHypervisorHostInfo hypervisorHostInfo;

    /**
     * Takes the two VM-specific values first and passes every other argument, in the same order,
     * to the parent constructor.
     */
    public VmwareTransporterHostInfo(String name, String vmIdentifier, VmwareHypervisorHostInfo hypervisorHostInfo, String host, Integer port,
                                     Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor,
                                     TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint, boolean proxyTransporter) {
        // Java requires the super call first, so the two extra fields are assigned only after the
        // parent part is built.
        super(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, loggingLevel, key, fingerprint, proxyTransporter);
        this.vmIdentifier = vmIdentifier;
        this.hypervisorHostInfo = hypervisorHostInfo;
    }
}
