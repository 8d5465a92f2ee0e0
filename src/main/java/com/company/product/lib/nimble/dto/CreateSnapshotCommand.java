/*
 * Volume id and name come through the constructor; the description is set afterwards and is left
 * out of the request when null.
 */
package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * A snapshot of a volume, with an optional description.
 */
@Getter
@RequiredArgsConstructor
public class CreateSnapshotCommand {
    private final String volumeId;
    private final String name;
    @Setter
    private String description;
}
