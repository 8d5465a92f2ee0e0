/*
 * Immutable bundle of connection settings for one vCenter or host, filled all at once by the
 * generated constructor in field order and read through generated getters.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How to reach a vCenter or ESXi host: its address, port and account, whether it runs the free
 * edition, and the transporter the connection goes through (null for a direct connection).
 */
@Getter
@AllArgsConstructor
public class VmwareHostInfo {
    private final String host;
    private final Integer port;
    private final String username;
    private final String password;
    private final boolean freeEsx;
    private final TransporterHost proxyHostInfo;
}
