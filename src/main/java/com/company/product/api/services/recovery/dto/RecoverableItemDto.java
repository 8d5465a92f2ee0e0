/*
 * A plain bean with chained setters. Only the container flag is primitive, and it defaults to
 * false.
 */
package com.company.product.api.services.recovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An item listed in a recovery session: a disk, partition, folder, file or application item. The
 * type is the code the recovery integrations give its class; the path is the one to pass back to
 * list, download or recover it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RecoverableItemDto {
    private String name;
    private String path;
    /**
     * This is a boxed Float, so it may be null, and a code must be compared as a float value.
     */
    private Float type;
    /**
     * Size and modified are boxed, so either may be null when unknown.
     */
    private Long size;
    private Long modified;
    private boolean container;
}
