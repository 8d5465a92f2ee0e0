/*
 * Host connection record that adds a free-ESX flag to the base host fields; the flag is final and
 * set only in the constructor.
 */
package com.company.product.api.plugin.plugins.vmware.common;

import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;

/**
 * Connection to a vCenter or an ESX host; a free ESX host has no API write access.
 */
@Getter
public class VmwareHypervisorHostInfo extends HostInfo {

    private final boolean freeEsx;

    public VmwareHypervisorHostInfo(String name, String host, Integer port, String username, String password, boolean freeEsx) {
        super(name, host, port, username, password);
        this.freeEsx = freeEsx;
    }
}
