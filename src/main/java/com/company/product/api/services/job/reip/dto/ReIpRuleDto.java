/*
 * A full re-IP rule: a source address and mask mapped to a target address and mask, plus gateway
 * and DNS settings, all held as text.
 */
package com.company.product.api.services.job.reip.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReIpRuleDto {
    private String defaultGateway;
    private String dnsSuffix;
    private Long id;
    private String primaryDns;
    private String secondaryDns;
    private String sourceIp;
    private String sourceSubnetMask;
    private String targetIp;
    private String targetSubnetMask;
}
