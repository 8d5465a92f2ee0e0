/*
 * Pairs the display name of the Hyper-V host with its vid, through chained Lombok getters and
 * setters.
 */
package com.company.product.api.hypervisors.hyperv.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The Hyper-V host a transporter is installed on, as the transporter views show it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HypervDeploymentInfoDto {

    private String hypervHostname;
    private String hypervHostVid;
}
