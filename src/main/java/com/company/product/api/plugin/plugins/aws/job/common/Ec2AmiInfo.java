/*
 * Wraps one image id, which only the constructor sets.
 */
package com.company.product.api.plugin.plugins.aws.job.common;

import lombok.Getter;

/**
 * An Amazon machine image by id.
 */
@Getter
public class Ec2AmiInfo {

    private String amiId;

    public Ec2AmiInfo(String amiId) {
        this.amiId = amiId;
    }
}
