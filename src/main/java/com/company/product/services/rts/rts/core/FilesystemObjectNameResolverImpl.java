/*
 * Keeps an in-memory list of disk and partition records taken from the virtual-mount and FLR
 * models, and answers lookups between display names, UUIDs, mount paths, volume paths and device
 * paths. Callers first register records through the addDevice overloads: one entry for each disk
 * added without a partition, or one for each disk-partition pair. Every query scans that list in
 * insertion order and returns the first match, or null when nothing matches. When two entries
 * share a key, the one added earlier wins. Nothing in the class removes or replaces entries once
 * they are added.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;

import java.util.ArrayList;
import java.util.List;

public class FilesystemObjectNameResolverImpl implements FilesystemObjectNameResolver {

    /**
     * One record in the lookup list; fields left unset stay null, and the lookups rely on that to
     * skip disk-only entries in partition queries.
     */
    private class ResolverEntry {

        private String diskName;
        private String diskUuid;
        private String targetName; // target name ("" for FLR disks)
        private String partitionName;
        private String partitionUuid;
        private String label;
        private String mountPath;
        private String volumePath;
        private String patchedVolumePath;
        private String devicePath;

        public ResolverEntry(String diskName, String diskUuid, String targetName) {
            this.diskName = diskName;
            this.diskUuid = diskUuid;
            this.targetName = targetName;
        }

        /**
         * Full record for one partition of a disk; the disk fields are repeated in every partition
         * entry of the same disk.
         */
        public ResolverEntry(String diskName,
                             String diskUuid,
                             String targetName,
                             String partitionName,
                             String partitionUuid,
                             String label,
                             String mountPath,
                             String volumePath,
                             String patchedVolumePath,
                             String devicePath) {
            this.diskName = diskName;
            this.diskUuid = diskUuid;
            this.targetName = targetName;
            this.partitionName = partitionName;
            this.partitionUuid = partitionUuid;
            this.label = label;
            this.mountPath = mountPath;
            this.volumePath = volumePath;
            this.patchedVolumePath = patchedVolumePath;
            this.devicePath = devicePath;
        }

        public String getDiskName() {
            return diskName;
        }

        public String getDiskUuid() {
            return diskUuid;
        }

        public String getPartitionName() {
            return partitionName;
        }

        public String getPartitionUuid() {
            return partitionUuid;
        }

        public String getLabel() {
            return label;
        }

        public String getMountPath() {
            return mountPath;
        }

        public String getVolumePath() {
            return volumePath;
        }

        public String getPatchedVolumePath() {
            return patchedVolumePath;
        }

        public String getDevicePath() {
            return devicePath;
        }

        /**
         * Builds a one-line debug form: for example, an FLR disk "d1" with UUID "u1" and no
         * partition prints "[d1::u1] [] [no partitions]". Null partition fields print as none, and
         * set ones print in single quotes.
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append('[').append(diskName).append("::").append(diskUuid).append(']');

            result.append(" [").append(targetName).append(']');

            // A null partition name is taken to mean a disk-only entry, whatever the other
            // partition fields hold.
            if (null == partitionName) {
                result.append(" [no partitions]");
            } else {
                result.append(" [")
                      .append(partitionName)
                      .append("::")
                      .append(partitionUuid)
                      .append(']')
                      .append(" Label=")
                      .append(label == null ? "none" : '\'' + label + '\'')
                      .append("; Mount Path=")
                      .append(mountPath == null ? "none" : '\'' + mountPath + '\'')
                      .append("; Volume Path=")
                      .append(volumePath == null ? "none" : '\'' + volumePath + '\'')
                      .append("; Patched Volume Path=")
                      .append(patchedVolumePath == null ? "none" : '\'' + patchedVolumePath + '\'')
                      .append("; Device Path=")
                      .append(devicePath == null ? "none" : '\'' + devicePath + '\'')
                      .append(';');
            }

            return result.toString();
        }
    }

    /**
     * Shared by every lookup; the order in which entries are added decides which match each query
     * returns first.
     */
    private final List<ResolverEntry> devices = new ArrayList<>();

    /**
     * Disk-only entry for a virtual-mount disk, so every partition field, mount path included,
     * stays null.
     */
    public void addDevice(VirtualMountDisk disk, String diskName) {
        devices.add(new ResolverEntry(diskName, disk.getUuid(), disk.getTargetName()));
    }
    
    /**
     * FLR disks carry no target name, so an empty string is stored in its place.
     */
    public void addDevice(FlrDisk disk, String diskName) {
        devices.add(new ResolverEntry(diskName, disk.getUuid(), ""));
    }

    public void addDevice(VirtualMountDisk disk,
                          String diskName,
                          VirtualMountPartition partition,
                          String partitionName) {
        devices.add(new ResolverEntry(diskName,
                                      disk.getUuid(),
                                      disk.getTargetName(),
                                      partitionName,
                                      partition.getUuid(),
                                      partition.getLabel(),
                                      partition.getMountPath(),
                                      partition.getVolumePath(),
                                      partition.getPatchedVolumePath(),
                                      partition.getDevice()));
    }
    
    /**
     * FLR partitions have no label here, so the partition type is stored in the label slot, and
     * lvmPartitionFromName and lvmPartitionToName then match and return that type.
     */
    public void addDevice(FlrDisk disk,
                          String diskName,
                          FlrPartition partition,
                          String partitionName) {
        devices.add(new ResolverEntry(diskName,
                                      disk.getUuid(),
                                      "",
                                      partitionName,
                                      partition.getUuid(),
                                      partition.getType(),
                                      partition.getMountPath(),
                                      partition.getVolumePath(),
                                      partition.getPatchedVolumePath(),
                                      partition.getDevicePath()));
    }

    /**
     * Returns the name of the first partition whose UUID equals the given one; a null UUID never
     * matches because equals(null) is false.
     */
    @Override
    public String partitionToName(String uuid) {
        return devices.stream()
                      .filter(device -> null != device.partitionUuid && device.partitionUuid.equals(uuid))
                      .map(device -> device.getPartitionName())
                      .findFirst()
                      .orElse(null);
    }

    /**
     * Both the disk name and the partition name must match; disk-only entries are skipped because
     * their partition name is null.
     */
    @Override
    public String partitionFromName(String diskName, String partitionName) {
        return devices.stream()
                      .filter(device -> null != device.diskName &&
                                        device.diskName.equals(diskName) &&
                                        null != device.partitionName &&
                                        device.partitionName.equals(partitionName))
                      .map(device -> device.getPartitionUuid())
                      .findFirst()
                      .orElse(null);
    }

    /**
     * Adds one element for each entry, so disk-only entries contribute null and the result has as
     * many items as there are registered entries.
     */
    public List<String> getPartitionNameUuids() {
        List<String> uuids = new ArrayList<>();
        for (ResolverEntry entry : devices) {
            uuids.add(entry.getPartitionUuid());
        }
        return uuids;
    }
    
    /**
     * A disk with three partition entries appears three times, because each entry copies its disk
     * UUID.
     */
    public List<String> getDiskNameUuids() {
        List<String> uuids = new ArrayList<>();
        for (ResolverEntry entry : devices) {
            uuids.add(entry.getDiskUuid());
        }
        return uuids;
    }

    /**
     * Returns the disk name of the first entry with this disk UUID; a disk-only entry and its
     * partition entries all give the same name.
     */
    @Override
    public String diskToName(String uuid) {
        return devices.stream()
                      .filter(device -> null != device.diskUuid && device.diskUuid.equals(uuid))
                      .map(device -> device.getDiskName())
                      .findFirst()
                      .orElse(null);
    }

    /**
     * Returns the UUID of the first entry whose disk name matches; any entry of that disk serves.
     */
    @Override
    public String diskFromName(String name) {
        return devices.stream()
                      .filter(device -> null != device.diskName && device.diskName.equals(name))
                      .map(device -> device.getDiskUuid())
                      .findFirst()
                      .orElse(null);
    }

    /**
     * Looks up by mount path and returns the owning disk name; only partition entries can match,
     * since disk-only entries have a null mount path.
     */
    @Override
    public String diskToPath(String mountPath) {
        return devices.stream()
                      .filter(device -> null != device.mountPath && device.mountPath.equals(mountPath))
                      .map(device -> device.getDiskName())
                      .findFirst()
                      .orElse(null);
    }

    /**
     * Same as partitionFromName, but the second argument is compared with the stored label; for
     * FLR entries that slot holds the partition type.
     */
    public String lvmPartitionFromName(String diskName, String partitionName) {
        return devices.stream()
                      .filter(device -> null != device.diskName &&
                                        device.diskName.equals(diskName) &&
                                        null != device.label &&
                                        device.label.equals(partitionName))
                      .map(device -> device.getPartitionUuid())
                      .findFirst()
                      .orElse(null);
    }

    /**
     * Returns the label slot of the first entry with this partition UUID; this can be null when
     * the partition has no label, even though it was found.
     */
    public String lvmPartitionToName(String uuid) {
        return devices.stream()
                      .filter(device -> null != device.partitionUuid && device.partitionUuid.equals(uuid))
                      .map(device -> device.getLabel())
                      .findFirst()
                      .orElse(null);
    }

    /**
     * Both UUIDs must match. Disk-only entries never match because their partition UUID is null,
     * and a partition that is not mounted gives null.
     */
    public String getMountPathByDeviceUuid(String diskUuid, String partitionUuid) {
        return devices.stream()
                      .filter(device -> null != device.diskUuid &&
                                        device.diskUuid.equals(diskUuid) &&
                                        null != device.partitionUuid &&
                                        device.partitionUuid.equals(partitionUuid) &&
                                        null != device.mountPath)
                      .map(device -> device.getMountPath())
                      .findFirst()
                      .orElse(null);
    }

    /**
     * Formats a match as "/diskName/partitionName": a volume path on partition "p1" of disk "d1"
     * gives "/d1/p1". A null argument returns null without scanning any match.
     */
    public String getDiskPartNameByVolumePath(String volumePath) {
        return devices.stream()
                      .filter(device -> null != device.volumePath &&
                                        null != volumePath &&
                                        device.volumePath.equals(volumePath))
                      .map(device -> "/" + device.getDiskName() + "/" + device.getPartitionName())
                      .findFirst()
                      .orElse(null);
    }

    /**
     * Same result format as the volume-path lookup, keyed by the mount path.
     */
    public String getDiskPartNameByMountPath(String mountPath){
        return devices.stream()
                      .filter(device -> null != device.mountPath &&
                                        null != mountPath &&
                                        device.mountPath.equals(mountPath))
                      .map(device -> "/" + device.getDiskName() + "/" + device.getPartitionName())
                      .findFirst()
                      .orElse(null);
    }

    /**
     * Same result format again, keyed by the device path that came from the partition's device or
     * device-path value.
     */
    public String getDiskPartNameByDevicePath(String devicePath) {
        return devices.stream()
                      .filter(device -> null != device.devicePath &&
                                        null != devicePath &&
                                        device.devicePath.equals(devicePath))
                      .map(device -> "/" + device.getDiskName() + "/" + device.getPartitionName())
                      .findFirst()
                      .orElse(null);
    }

    /**
     * Maps a volume path to the patched volume path stored with it; the result is null either when
     * there is no match or when the matched entry has no patched path.
     */
    public String getPatchedVolumePathByVolumePath(String volumePath) {
        return devices.stream()
                      .filter(device -> null != device.volumePath &&
                                        null != volumePath &&
                                        device.volumePath.equals(volumePath))
                      .map(ResolverEntry::getPatchedVolumePath)
                      .findFirst()
                      .orElse(null);
    }

    /**
     * Lists the entries numbered from 1, each followed by CRLF, then a total line: two entries
     * give "1. …\r\n2. …\r\nTotal: 2 items.\r\n", and an empty list gives only "Total: 0
     * items.\r\n".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        int count = 0;
        for(final ResolverEntry entry: devices) {
            ++count;
            sb.append(count).append(". ").append(entry).append("\r\n");
        }

        return sb.append("Total: ").append(count).append(" items.\r\n").toString();
    }
}
