/*
 * Immutable target description: the connection and free-ESX flag come from the parent, while type,
 * one of the TYPE values, and identifier select the target container.
 */
package com.company.product.api.plugin.plugins.vmware.job.common;

import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;

/**
 * The host of a job's target: its connection, the type of the target container and its identifier.
 */
@Getter
public class TargetHostInfo extends VmwareHypervisorHostInfo {

    private final Constants.TYPE type;
    private final String identifier;

    public TargetHostInfo(String name, String host, Integer port, String username, String password, boolean freeEsx,
                          Constants.TYPE type, String identifier) {
        // The parent is built first; the two fields below are final and assigned exactly once.
        super(name, host, port, username, password, freeEsx);
        this.type = type;
        this.identifier = identifier;
    }
}
