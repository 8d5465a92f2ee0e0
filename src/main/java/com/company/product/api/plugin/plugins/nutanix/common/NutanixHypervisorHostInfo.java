/*
 * Adds nothing to the shared host connection; the constructor passes all five values unchanged to
 * the parent.
 */
package com.company.product.api.plugin.plugins.nutanix.common;

import com.company.product.api.plugin.misc.HostInfo;

/**
 * Connection to a Nutanix cluster (Prism).
 */
public class NutanixHypervisorHostInfo extends HostInfo {

    public NutanixHypervisorHostInfo(String name, String host, Integer port, String username, String password) {
        super(name, host, port, username, password);
    }
}
