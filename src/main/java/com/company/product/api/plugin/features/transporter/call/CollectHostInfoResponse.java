/*
 * Holds a host inventory: the operating system, BIOS, memory, and lists of CPUs, disks, volumes,
 * network adapters and video adapters. The no-argument constructor gives a blank response to fill
 * through chainable setters, while the message constructor marks a failed read. The lists start
 * empty, so code can iterate them without a null check unless a setter put null in.
 */
package com.company.product.api.plugin.features.transporter.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The hardware and operating system of a host, as its inventory script reports them. Memory sizes
 * are in MiB.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class CollectHostInfoResponse {
    private String errorMessage;
    private OS_TYPE osType;
    private String osName;
    private String osVersion;
    private String hostName;
    private String biosId;
    private BIOS_TYPE biosType;
    /**
     * A primitive, so an unfilled response reads 0 rather than null.
     */
    private long memorySize;
    private String memoryType;
    /**
     * Every list starts as an empty ArrayList, including in the error response.
     */
    private List<Cpu> cpus = new ArrayList<>();
    private List<Disk> disks = new ArrayList<>();
    private List<Volume> volumes = new ArrayList<>();
    private List<Nic> nics = new ArrayList<>();
    private List<VideoAdapter> videoAdapters = new ArrayList<>();

    public CollectHostInfoResponse() {
    }

    /**
     * A response for a host whose information could not be read.
     */
    public CollectHostInfoResponse(String errorMessage) {
        // Only the message is set here; osType and biosType stay null and memorySize stays 0, so
        // errorMessage is the field to check before trusting the rest.
        this.errorMessage = errorMessage;
    }

    public enum OS_TYPE {
        WINDOWS,
        LINUX
    }

    public enum BIOS_TYPE {
        BIOS,
        UEFI
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    @ToString
    public static class Cpu {
        private String uuid;
        private String deviceId;
        private String processorId;
        private String name;
        private String architecture;
        private int coreCount;
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    @ToString
    public static class Disk {
        private String id;
        private String name;
        /**
         * A Long, unlike Volume.size, so an unknown disk size can be null.
         */
        private Long size;
        private String status;
        private CONTROLLER_TYPE controllerType;
        private String bootRecordType;
        private TYPE type;
        /**
         * Primitive flags default to false; Lombok names their getters isCsv and isCluster.
         */
        private boolean csv;
        private boolean cluster;

        public enum TYPE {
            BASIC,
            DYNAMIC
        }

        public enum CONTROLLER_TYPE {
            IDE,
            SATA,
            SCSI,
            NVME,
            UNKNOWN
        }
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    @ToString
    public static class Volume {
        private String uuid;
        private String path;
        private String name;
        private long size;
        private TYPE type;
        private String typeName;
        private String fileSystem;
        private String diskId;
        private String driveLetter;
        private String layout;
        private String status;
        private boolean boot;

        /**
         * Only one constant exists, so every volume's type is either PHYSICAL or null.
         */
        public enum TYPE {
            PHYSICAL
        }
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    @ToString
    public static class Nic {
        private String uuid;
        private String name;
        private String mac;
        private String ip;
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    @ToString
    public static class VideoAdapter {
        private String deviceId;
        private String vendor;
        private String model;
        private long memorySize;
    }
}
