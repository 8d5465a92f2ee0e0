/*
 * An immutable name and value pair: both fields are final, they are set only in the constructor,
 * and no setters exist.
 */
package com.company.product.api.hypervisors.s3compatible.inventory.dto;

import lombok.Getter;

/**
 * One entry of a S3-compatible account or bucket list: the name shown and the id as text.
 */
@Getter
public class S3CompatibleSelectListItem {
    private final String name;
    private final String value;

    public S3CompatibleSelectListItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
