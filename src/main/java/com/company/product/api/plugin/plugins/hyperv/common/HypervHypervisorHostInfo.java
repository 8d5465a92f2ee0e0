/*
 * Adds a fixed version string to the shared host connection fields, which pass straight to the
 * parent constructor. Nothing checks the version, so a null passes through.
 */
package com.company.product.api.plugin.plugins.hyperv.common;

import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;

/**
 * Connection to a Hyper-V host, with the host's version when known.
 */
@Getter
public class HypervHypervisorHostInfo extends HostInfo {

    private final String version;

    public HypervHypervisorHostInfo(String name, String host, Integer port, String username, String password, String version) {
        super(name, host, port, username, password);
        this.version = version;
    }
}
