/*
 * Adds the vid of the account being edited to the create request fields.
 */
package com.company.product.api.hypervisors.wasabi.discovery.dto;

/**
 * New settings of the account with the given vid; a null secret keeps the stored one.
 */
public class UpdateWasabiDiscoveryItemRequestDto extends CreateWasabiDiscoveryItemRequestDto {
    private String vid;

    public String getVid() {
        return vid;
    }

    /**
     * Returns the subclass type, while the inherited Lombok setters return
     * CreateWasabiDiscoveryItemRequestDto, so setVid must come first in a setter chain.
     */
    public UpdateWasabiDiscoveryItemRequestDto setVid(String vid) {
        this.vid = vid;
        return this;
    }
}
