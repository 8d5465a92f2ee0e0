/*
 * A bean with chained setters that names both sessions by string and the disks by an array.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Mounts the selected disks of a disk mount session into the machine of an agent session.
 * Malware detection settings, when given, have the disks scanned first.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MountDisksRequestDto {
    private String agentSession;
    private String diskMountSession;
    /**
     * This is a plain array, null until set. The setter keeps the reference it is given.
     */
    private String[] selectedDisks;
    private boolean checkAllPartitionsMounted;
    private MalwareDetectionDto malwareDetectionDto;
}
