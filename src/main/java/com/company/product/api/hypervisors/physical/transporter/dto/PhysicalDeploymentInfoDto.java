/*
 * Names the machine a transporter runs on. It pairs the display name with its vid string, and the
 * two are set independently through chained setters.
 */
package com.company.product.api.hypervisors.physical.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The physical machine a transporter is installed on, as the transporter views show it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalDeploymentInfoDto {
    private String physicalMachineName;
    private String physicalMachineVid;
}
