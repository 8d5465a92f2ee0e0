/*
 * Slim deployment record for the inventory tree that keeps only the region vid and the platform
 * flag, unlike the fuller transporter DTO of the same name.
 */
package com.company.product.api.hypervisors.aws.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The region an AWS transporter runs in, and whether it runs Windows.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsDeploymentInfoDto {
    private String regionVid;
    private Boolean isWindowsPlatform;
}
