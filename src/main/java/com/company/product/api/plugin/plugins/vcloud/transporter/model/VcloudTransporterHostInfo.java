/*
 * Transporter address record that also names the VM the transporter runs in and the hypervisor
 * host carrying it; all other settings go to the base transporter record.
 */
package com.company.product.api.plugin.plugins.vcloud.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;

/**
 * A transporter that runs as a VM behind vCloud: its address and the host and VM it runs on.
 */
@Getter
public class VcloudTransporterHostInfo extends TransporterHostInfo {

    /**
     * Assigned only in the constructor; with no setters generated, the VM link cannot be changed
     * afterwards.
     */
    private String vmIdentifier;
    private HostInfo hypervisorHostInfo;

    public VcloudTransporterHostInfo(String name, String vmIdentifier, HostInfo hypervisorHostInfo, String host, Integer port,
                                     Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor,
                                     TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint, boolean proxyTransporter) {
        // Passes the address, data port range, load factor, logging level, key bytes and proxy
        // flag unchanged to the base class.
        super(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, loggingLevel, key, fingerprint, proxyTransporter);
        this.vmIdentifier = vmIdentifier;
        this.hypervisorHostInfo = hypervisorHostInfo;
    }
}
