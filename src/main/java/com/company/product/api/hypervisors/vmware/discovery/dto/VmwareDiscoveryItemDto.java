/*
 * Extends the shared DiscoveryItemDto with the create request's host, port, username and
 * proxyTransporterVid fields. It has no password field.
 */
package com.company.product.api.hypervisors.vmware.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An added vCenter or ESXi host as the inventory shows it, with the address, account and transporter it was added
 * with. The password is never sent back.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwareDiscoveryItemDto extends DiscoveryItemDto {
    private String host;
    private Integer port;
    private String username;
    private String proxyTransporterVid;
}
