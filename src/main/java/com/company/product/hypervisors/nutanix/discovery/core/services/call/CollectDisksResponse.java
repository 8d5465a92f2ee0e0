/*
 * Carries the result of collecting a virtual machine's disks: a flag saying whether VM disks are
 * supported, plus a list of per-disk records. The outer object is fixed at construction and
 * exposes only getters. Each DiskInfo is filled through chained setters that return the same
 * instance, so a caller can build one record in a single expression. Both toString methods put
 * each field on its own line, and the outer one embeds the list's own rendering of its DiskInfo
 * entries.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;

import java.util.List;

public class CollectDisksResponse {

    /**
     * Set once by the constructor; there is no setter, so it cannot change after the response is
     * built.
     */
    private boolean     vmDisksSupported;
    /**
     * Stored as passed, not copied, so later changes to the caller's list show through
     * getDiskList; it is null if the constructor was given null.
     */
    private List<DiskInfo> diskList;


    public CollectDisksResponse(boolean vmDisksSupported, List<DiskInfo> diskList) {
        this.vmDisksSupported = vmDisksSupported;
        this.diskList = diskList;
    }

    public boolean isVmDisksSupported() {
        return vmDisksSupported;
    }

    public List<DiskInfo> getDiskList() {
        return diskList;
    }

    public static class DiskInfo {
        private String                   uuid;
        private String                   name;
        /**
         * Boxed, so it stays null until setSizeKb is called, unlike the boolean flags below, which
         * start false.
         */
        private Long                     sizeKb;
        private StorageContainer         storageContainer;
        private boolean                  shared;
        private boolean                  onVolumeGroup;
        /**
         * Starts false, so a DiskInfo reads as invalid until setValid(true) is called.
         */
        private boolean                  valid;


        public boolean isValid() {
            return valid;
        }

        public DiskInfo setValid(boolean valid) {
            this.valid = valid;
            return this;
        }

        public String getUuid() {
            return uuid;
        }

        public DiskInfo setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Long getSizeKb() {
            return sizeKb;
        }

        public DiskInfo setSizeKb(Long sizeKb) {
            this.sizeKb = sizeKb;
            return this;
        }

        public String getName() {
            return name;
        }

        public DiskInfo setName(String name) {
            this.name = name;
            return this;
        }

        public boolean isShared() {
            return shared;
        }

        public DiskInfo setShared(boolean shared) {
            this.shared = shared;
            return this;
        }

        public boolean isOnVolumeGroup() {
            return onVolumeGroup;
        }

        public DiskInfo setOnVolumeGroup(boolean onVolumeGroup) {
            this.onVolumeGroup = onVolumeGroup;
            return this;
        }

        public StorageContainer getStorageContainer() {
            return storageContainer;
        }

        public DiskInfo setStorageContainer(StorageContainer storageContainer) {
            this.storageContainer = storageContainer;
            return this;
        }

        @Override
        public String toString() {
            return "DiskInfo{\n" +
                    "uuid='" + uuid + '\'' +
                    ",\n name='" + name + '\'' +
                    ",\n sizeKb=" + sizeKb +
                    ",\n storageContainer=" + storageContainer +
                    ",\n shared=" + shared +
                    ",\n onVolumeGroup=" + onVolumeGroup +
                    ",\n valid=" + valid +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "CollectDisksResponse{\n" +
                "vmDisksSupported=" + vmDisksSupported +
                ",\n diskList=" + diskList +
                '}';
    }
}
