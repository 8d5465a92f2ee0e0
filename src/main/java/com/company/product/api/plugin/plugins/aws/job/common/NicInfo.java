/*
 * Bean with chained setters for one interface; security groups are a list here, while saved
 * metadata keeps them as one string.
 */
package com.company.product.api.plugin.plugins.aws.job.common;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where an instance's network interface is placed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NicInfo {

    private String subnetId;
    private String availabilityZoneId;
    private List<String> securityGroupIds;
}
