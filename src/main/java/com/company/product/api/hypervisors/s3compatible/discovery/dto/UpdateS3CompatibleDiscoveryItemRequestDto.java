/*
 * Adds the target account's vid to the fields of the create request.
 */
package com.company.product.api.hypervisors.s3compatible.discovery.dto;

/**
 * New settings of the account with the given vid; a null secret keeps the stored one.
 */
public class UpdateS3CompatibleDiscoveryItemRequestDto extends CreateS3CompatibleDiscoveryItemRequestDto {
    private String vid;

    public String getVid() {
        return vid;
    }

    /**
     * Returns this subclass, but the inherited Lombok setters return the parent type. In a chain,
     * call setVid first.
     */
    public UpdateS3CompatibleDiscoveryItemRequestDto setVid(String vid) {
        this.vid = vid;
        return this;
    }
}
