package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ComponentMappingDto {
    private String availabilityZoneVid;
    private String primaryIp;
    private List<String> securityGroupVids;
    private String sourceVid;
    private String target;
    private String targetVid;
    private String type;
}
