package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryCheckConditionActionDetailsDto {
    private String actionIfFalseTargetActionUuid;
    private String actionIfFalseType;
    private String actionIfTrueTargetActionUuid;
    private String actionIfTrueType;
    private String conditionType;
    private String identificationMethod;
    private String identificationMethodOption;
    private String ipHostname;
    private String resourceType;
    private String searchString;
    private String sourceEndpoint;
    private Long transporterId;
    private String transporterVid;
}
