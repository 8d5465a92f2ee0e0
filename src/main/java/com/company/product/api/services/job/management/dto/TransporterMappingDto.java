/*
 * Maps one source to its transporter and a replacement. kind and replacementTransporterMode are
 * plain strings, so no values are enforced here.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The transporter chosen for one source of a job, and its replacement.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterMappingDto {
    private String kind;
    private String sourceVid;
    private String transporterVid;
    private String replacementTransporterMode;
    private String replacementTransporterVid;
}
