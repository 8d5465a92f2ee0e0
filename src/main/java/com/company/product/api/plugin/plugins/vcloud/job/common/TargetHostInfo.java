/*
 * Extends the vCloud host connection with the target container's type and identifier, so one
 * object carries both the connection and where on it the job targets.
 */
package com.company.product.api.plugin.plugins.vcloud.job.common;

import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

import lombok.Getter;

/**
 * The host of a job's target: its connection, the type of the target container and its identifier.
 */
@Getter
public class TargetHostInfo extends VcloudHypervisorHostInfo {

    /**
     * Both fields are final and set only by the constructor, with no setters, so they cannot
     * change after construction; null is accepted as passed.
     */
    private final Constants.TYPE type;
    private final String identifier;

    public TargetHostInfo(String name, String host, Integer port, String username, String password, Constants.TYPE type, String identifier) {
        super(name, host, port, username, password);
        this.type = type;
        this.identifier = identifier;
    }
}
