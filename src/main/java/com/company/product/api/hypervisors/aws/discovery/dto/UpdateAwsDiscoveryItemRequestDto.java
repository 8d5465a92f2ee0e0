/*
 * Adds the account's vid to the create fields. setVid returns this subclass, but the inherited
 * setters return the parent type, so setVid has to come first in a chain.
 */
package com.company.product.api.hypervisors.aws.discovery.dto;

/**
 * New settings of the account with the given vid; a null secret keeps the stored one.
 */
public class UpdateAwsDiscoveryItemRequestDto extends CreateAwsDiscoveryItemRequestDto {
    private String vid;

    public String getVid() {
        return vid;
    }

    public UpdateAwsDiscoveryItemRequestDto setVid(String vid) {
        this.vid = vid;
        return this;
    }
}
