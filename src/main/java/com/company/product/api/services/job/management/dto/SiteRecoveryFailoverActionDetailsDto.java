/*
 * Failover step details: containers, objects, excluded vids and a policy rule group. Unlike
 * failback it has no target location type, and powerSourceVmsOff reads false unless set.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailoverActionDetailsDto {
    private List<SiteRecoveryFailoverActionDetailsContainerDto> containers;
    private String[] excludedVid;
    private List<SiteRecoveryFailoverActionDetailsObjectDto> objects;
    private PolicyRuleGroupDto policyRuleGroup;
    private boolean powerSourceVmsOff;
}
