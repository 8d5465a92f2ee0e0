/*
 * Failback step details: containers and objects to fail back, vids excluded from them, a policy
 * rule group, and where targets go. powerSourceVmsOff is primitive and reads false unless set.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetailsDto {

    public enum TARGET_LOCATION_TYPE {
        ORIGINAL_LOCATION, NEW_LOCATION
    }

    private List<SiteRecoveryFailbackActionDetailsContainerDto> containers;
    private String[] excludedVid;
    private List<SiteRecoveryFailbackActionDetailsObjectDto> objects;
    private PolicyRuleGroupDto policyRuleGroup;
    /**
     * An enum reference, so it stays null until set.
     */
    private TARGET_LOCATION_TYPE targetLocationType;
    private boolean powerSourceVmsOff;
}
