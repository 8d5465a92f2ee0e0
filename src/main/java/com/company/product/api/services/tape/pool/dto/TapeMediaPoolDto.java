/*
 * Describes a pool by id, name and description, with its default offline location as an id and an
 * autoAddFreeTapes Boolean that may be null.
 */
package com.company.product.api.services.tape.pool.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A media pool: the cartridges a tape job writes to, and where they go when taken out.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeMediaPoolDto {
    private Long id;
    private String name;
    private String description;
    private Long defaultOfflineLocationId;
    private Boolean autoAddFreeTapes;
}
