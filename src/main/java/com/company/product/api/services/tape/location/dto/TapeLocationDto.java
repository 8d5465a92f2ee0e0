/*
 * Describes a tape location by id, name and free-text description; the id is boxed, so it can be
 * null.
 */
package com.company.product.api.services.tape.location.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A tape location: where cartridges are kept.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeLocationDto {
    private Long id;
    private String name;
    private String description;
}
