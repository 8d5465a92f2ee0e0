package com.company.product.api.plugin.misc;

/**
 * Any endpoint a plugin connects to: hypervisor hosts, accounts and transporters.
 */
public interface EndpointInfo {
}
