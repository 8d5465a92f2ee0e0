/*
 * A response bean holding a list of disks, each with its own partitions, plus the volume list and
 * an error flag with its reason. All setters chain.
 */
package com.company.product.api.services.recovery.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Result of an operation of a disk mount session: the disks of the savepoint once they are
 * prepared, and the mounted volumes, or the reason of a failure, once they are mounted.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PrepareDisksResponse {
    /**
     * Starts as an empty list, so a fresh response reports no disks rather than null. A setter
     * call can still replace it with null.
     */
    private List<Disk> disks = new ArrayList<>();
    private List<String> volumes = new ArrayList<>();
    /**
     * This is primitive, so it is false unless set. The reason text accompanies it when it is
     * true.
     */
    private boolean error;
    private String reason;

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class Disk {
        private String uuid;
        private String name;
        private String type;
        private Long size;
        /**
         * Also starts empty, so a disk without partitions gives an empty list.
         */
        private List<Partition> partitions = new ArrayList<>();
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class Partition {
        private String uuid;
        private String name;
        private String type;
        private Long size;
    }
}
