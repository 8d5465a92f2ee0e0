/*
 * Adds the tenant's vid to the create fields; setVid returns this subclass, while the inherited
 * setters return the parent type.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

/**
 * New settings of the tenant with the given vid; a placeholder secret or password keeps the
 * stored one.
 */
public class UpdateOffice365DiscoveryItemRequestDto extends CreateOffice365DiscoveryItemRequestDto {
    private String vid;

    public String getVid() {
        return vid;
    }

    public UpdateOffice365DiscoveryItemRequestDto setVid(String vid) {
        this.vid = vid;
        return this;
    }
}
