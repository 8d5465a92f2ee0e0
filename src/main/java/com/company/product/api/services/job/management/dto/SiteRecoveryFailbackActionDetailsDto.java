package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetailsDto {
    private List<SiteRecoveryFailbackActionDetailsContainerDto> containers;
    private String excludedVid;
    private List<SiteRecoveryFailbackActionDetailsObjectDto> objects;
    private PolicyRuleGroupDto policyRuleGroup;
    private String targetLocationType;
    private boolean powerSourceVmsOff;
}
