/*
 * Adds nothing to the generic host info: its one constructor passes name, host, port and
 * credentials straight to the parent, so the subclass serves only as a distinct type.
 */
package com.company.product.api.plugin.plugins.vcloud.common;

import com.company.product.api.plugin.misc.HostInfo;

/**
 * Connection to the vCenter behind a vCloud Director.
 */
public class VcloudHypervisorHostInfo extends HostInfo {

    public VcloudHypervisorHostInfo(String name, String host, Integer port, String username, String password) {
        super(name, host, port, username, password);
    }
}
