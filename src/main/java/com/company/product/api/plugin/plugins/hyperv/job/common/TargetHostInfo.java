/*
 * Extends the Hyper-V host connection with a fixed object type from the plugin's enum. In this
 * constructor the type comes before the version, while the parent takes the version last. Both are
 * passed through in the parent's order.
 */
package com.company.product.api.plugin.plugins.hyperv.job.common;

import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;

import lombok.Getter;

/**
 * The host of a job's target with the type of the target object.
 */
@Getter
public class TargetHostInfo extends HypervHypervisorHostInfo {

    private final Constants.TYPE type;

    public TargetHostInfo(String name, String host, Integer port, String username, String password, Constants.TYPE type, String version) {
        super(name, host, port, username, password, version);
        this.type = type;
    }
}
