/*
 * Immutable account record: all four values are fixed in the constructor and read through the
 * generated getters. A changed key or region needs a new object.
 */
package com.company.product.api.plugin.plugins.aws.job.common;

import com.company.product.api.plugin.misc.EndpointInfo;

import lombok.Getter;

/**
 * An AWS account and the region the plugin works in.
 */
@Getter
public class AwsAccountInfo implements EndpointInfo {

    private final String name;
    private final String accessKey;
    private final String secretKey;
    private final String region;

    public AwsAccountInfo(String name, String accessKey, String secretKey, String region) {
        this.name = name;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.region = region;
    }
}
