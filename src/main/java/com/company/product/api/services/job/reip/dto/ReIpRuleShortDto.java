/*
 * List row of a re-IP rule: its id with source and target addresses only.
 */
package com.company.product.api.services.job.reip.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReIpRuleShortDto {
    private Long id;
    private String sourceIp;
    private String targetIp;
}
