/*
 * Carries the result of cloning a volume: the discovery item, the volume's identifiers, its target
 * and snapshot count; Lombok generates accessors whose setters return this for chaining.
 */
package com.company.product.hypervisors.nimble.discovery.core.dto;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CloneHpeNimbleVolumeResponse {
    private HpeNimbleDiscoveryItem discoveryItem;

    private String apiVolumeId;

    private String name;

    private String serialNumber;

    /**
     * Starts at 0, so a response whose count is never set reads as zero, not null.
     */
    private Integer snapshotCount = 0;
    
    private String targetName;
}
