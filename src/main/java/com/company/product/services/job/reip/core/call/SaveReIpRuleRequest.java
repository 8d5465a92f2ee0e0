/*
 * Carries the values for saving a re-IP rule; ReIpService.save reads each getter and copies the
 * value onto a ReIpRule. Setters return this so a request can be built in one chained expression.
 */
package com.company.product.services.job.reip.core.call;

public class SaveReIpRuleRequest {

    /**
     * Decides insert versus update in save: when this is not a valid id per ValidationUtils a new
     * rule is created, otherwise the rule with this id is overwritten.
     */
    private Long id;

    /**
     * Nothing is validated here; save copies every field, nulls included, onto the stored rule.
     */
    private String sourceIp;

    private String sourceSubnetMask;

    private String targetIp;

    private String targetSubnetMask;

    /**
     * The gateway and DNS values land in nullable columns on ReIpRule, so they may be left unset.
     */
    private String defaultGateway;

    private String primaryDns;

    private String secondaryDns;

    private String dnsSuffix;

    public Long getId() {
        return id;
    }

    public SaveReIpRuleRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public SaveReIpRuleRequest setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
        return this;
    }

    public String getSourceSubnetMask() {
        return sourceSubnetMask;
    }

    public SaveReIpRuleRequest setSourceSubnetMask(String sourceSubnetMask) {
        this.sourceSubnetMask = sourceSubnetMask;
        return this;
    }

    public String getTargetIp() {
        return targetIp;
    }

    public SaveReIpRuleRequest setTargetIp(String targetIp) {
        this.targetIp = targetIp;
        return this;
    }

    public String getTargetSubnetMask() {
        return targetSubnetMask;
    }

    public SaveReIpRuleRequest setTargetSubnetMask(String targetSubnetMask) {
        this.targetSubnetMask = targetSubnetMask;
        return this;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public SaveReIpRuleRequest setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
        return this;
    }

    public String getPrimaryDns() {
        return primaryDns;
    }

    public SaveReIpRuleRequest setPrimaryDns(String primaryDns) {
        this.primaryDns = primaryDns;
        return this;
    }

    public String getSecondaryDns() {
        return secondaryDns;
    }

    public SaveReIpRuleRequest setSecondaryDns(String secondaryDns) {
        this.secondaryDns = secondaryDns;
        return this;
    }

    public String getDnsSuffix() {
        return dnsSuffix;
    }

    public SaveReIpRuleRequest setDnsSuffix(String dnsSuffix) {
        this.dnsSuffix = dnsSuffix;
        return this;
    }
}
