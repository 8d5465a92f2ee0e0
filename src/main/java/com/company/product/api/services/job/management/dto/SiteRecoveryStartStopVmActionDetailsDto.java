/*
 * Start or stop VM step details: containers and objects to act on, vids excluded from them, and a
 * policy rule group, with no target settings.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryStartStopVmActionDetailsDto {
    private List<SiteRecoveryStartStopVmActionDetailsContainerDto> containers;
    private String[] excludedVid;
    private List<SiteRecoveryStartStopVmActionDetailsObjectDto> objects;
    private PolicyRuleGroupDto policyRuleGroup;
}
