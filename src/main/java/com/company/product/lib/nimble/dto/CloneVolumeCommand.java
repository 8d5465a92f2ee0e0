/*
 * Holds the snapshot id and new name for cloneVolume; the generated constructor takes the snapshot
 * id first.
 */
package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A new online volume cloned from a snapshot.
 */
@Getter
@RequiredArgsConstructor
public class CloneVolumeCommand {
    private final String baseSnapshotId;
    private final String name;
}
