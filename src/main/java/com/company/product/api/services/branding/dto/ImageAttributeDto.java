/*
 * Size and dimensions of one image. Lombok adds an empty constructor, a constructor taking size,
 * height and width in that order, and chained setters.
 */
package com.company.product.api.services.branding.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * File size in bytes and dimensions in pixels of a branding image.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class ImageAttributeDto {
    private Long size;
    private Integer height;
    private Integer width;
}
