/*
 * Adds the share's vid and a confirmed flag to the create fields. Both setters return this
 * subclass; inherited setters return the parent type.
 */
package com.company.product.api.hypervisors.nas.discovery.dto;

/**
 * New settings of the file share with the given vid; a null password keeps the stored one.
 */
public class UpdateNasDiscoveryItemRequestDto extends CreateNasDiscoveryItemRequestDto {
    private String vid;
    /**
     * Boolean object, so it can be null as well as true or false.
     */
    private Boolean confirmed;

    public String getVid() {
        return vid;
    }

    public UpdateNasDiscoveryItemRequestDto setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public UpdateNasDiscoveryItemRequestDto setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }
}
