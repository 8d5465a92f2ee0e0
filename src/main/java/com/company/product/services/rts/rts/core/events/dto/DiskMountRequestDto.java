/*
 * Pairs the disks chosen for mounting with malware detection settings, using setters that return
 * this for chaining.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;

public class DiskMountRequestDto {
    private String[] selectedDisks;
    private MalwareDetectionDto malwareDetectionDto;

    public String[] getSelectedDisks() {
        return selectedDisks;
    }

    /**
     * The array reference is stored as given, not copied, so later changes to it by the caller
     * show through getSelectedDisks.
     */
    public DiskMountRequestDto setSelectedDisks(String[] selectedDisks) {
        this.selectedDisks = selectedDisks;
        return this;
    }

    public MalwareDetectionDto getMalwareDetectionDto() {
        return malwareDetectionDto;
    }

    public DiskMountRequestDto setMalwareDetectionDto(MalwareDetectionDto malwareDetectionDto) {
        this.malwareDetectionDto = malwareDetectionDto;
        return this;
    }
}
