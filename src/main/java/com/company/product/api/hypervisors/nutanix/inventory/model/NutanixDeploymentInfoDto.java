/*
 * Slim deployment record for the inventory tree that keeps only the cluster vid of the appliance.
 */
package com.company.product.api.hypervisors.nutanix.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The cluster a transporter appliance runs on, as the inventory tree shows it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NutanixDeploymentInfoDto {
    private String clusterVid;
}
