/*
 * Pairs a source component, given by vid and identifier, with a target given both as a vid and as
 * text, plus availability zone, security group and IP settings.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Mapping of one component of a source, such as a disk or a network adapter, to its target.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ComponentMappingDto {

    public enum MAPPING_TYPE {
        SKIP, NORMAL
    }

    private String sourceVid;
    private String sourceIdentifier;
    private String targetVid;
    private String target;
    /**
     * Either SKIP or NORMAL, and also null until set, since the field is an enum reference.
     */
    private MAPPING_TYPE type;
    private String availabilityZoneVid;
    private String securityGroupVids;
    private String primaryIp;
}
