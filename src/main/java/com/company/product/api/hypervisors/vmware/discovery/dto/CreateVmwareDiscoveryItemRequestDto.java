/*
 * Collects what adding a vCenter or ESXi host needs. port is a boxed Integer, so it can be left
 * null, and the update request extends this class.
 */
package com.company.product.api.hypervisors.vmware.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A vCenter or ESXi host to add: its name in the inventory, address, account and, optionally, the
 * transporter its connections go through.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateVmwareDiscoveryItemRequestDto {
    private String name;
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String proxyTransporterVid;
}
