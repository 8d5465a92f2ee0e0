/*
 * Resolves disk and partition uuids to display names and back, and maps mount, volume and device
 * paths to a disk-partition name, all from lookup maps handed to the constructor. Each lookup is a
 * single map get, so an unknown key gives null rather than an error. Maps passed in are stored by
 * reference, not copied. The one exception is the name-to-uuid map for disks, which is derived
 * from the disk map during construction. Used together, diskFromName and diskToName translate
 * between a disk's name and its uuid in both directions.
 */
package com.company.product.services.flr.core;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.Set;

public class FilesystemObjectNameResolverImpl implements FilesystemObjectNameResolver {
    private final Map<String, String> partitionNames;
    private final Map<String, String> diskPartNameToPartUuid;
    private final Map<String, String> diskNames;
    private final Map<String, String> diskNameToUuid;
    private final Map<String, String> mountPathToDiskPartName;
    private final Map<String, String> volumePathToDiskPartName;
    private final Map<String, String> volumePathToPatchedVolumePath;
    private final Map<String, String> deviceToDiskPartName;

    public FilesystemObjectNameResolverImpl(Map<String, String> partitionNames, Map<String, String> diskNames, Map<String, String> diskPartNameToPartUuid, Map<String, String> mountPathToDiskPartName, Map<String, String> volumePathToDiskPartName, Map<String, String> volumePathToPatchedVolumePath, Map<String, String> deviceToDiskPartName){
        this.partitionNames = partitionNames;
        this.diskNames = diskNames;
        this.diskPartNameToPartUuid = diskPartNameToPartUuid;
        this.mountPathToDiskPartName = mountPathToDiskPartName;
        this.volumePathToDiskPartName = volumePathToDiskPartName;
        this.volumePathToPatchedVolumePath = volumePathToPatchedVolumePath;
        this.deviceToDiskPartName = deviceToDiskPartName;
        // Derived once from diskNames, keyed by name, so that diskFromName can turn a name back
        // into a disk uuid without scanning the forward map.
        this.diskNameToUuid = CollectionUtils.invert(diskNames);
    }

    @Override
    public String partitionToName(String uuid){
        return this.partitionNames.get(uuid);
    }

    @Override
    public String partitionFromName(String diskName, String partitionName){
        // The key is the bare concatenation of disk name and partition name with no separator, so
        // the map supplied must use the same form; e.g. disk "sda" and partition "1" look up the
        // key "sda1".
        return this.diskPartNameToPartUuid.get(diskName + partitionName);
    }

    @Override
    public String diskToName(String uuid){
        return this.diskNames.get(uuid);
    }

    @Override
    public String diskFromName(String name){
        return this.diskNameToUuid.get(name);
    }

    @Override
    public String diskToPath(String mountPath){
        // Every call throws UnsupportedOperationException, whatever the argument.
        throw new UnsupportedOperationException();
    }

    public String getDiskPartNameByVolumePath(String volumePath) {
        return this.volumePathToDiskPartName.get(volumePath);
    }

    public String getDiskPartNameByMountPath(String mountPath) {
        return this.mountPathToDiskPartName.get(mountPath);
    }

    public String getDiskPartNameByDevicePath(String devicePath) {
        return this.deviceToDiskPartName.get(devicePath);
    }

    public String getPatchedVolumePathByVolumePath(String volumePath) {
        return this.volumePathToPatchedVolumePath.get(volumePath);
    }

    /**
     * Returns the map's key set view, so it reflects later changes to the map passed in, and
     * removals through it act on that map where the map allows them.
     */
    public Set<String> getPartitionNameUuids(){
        return this.partitionNames.keySet();
    }

    public Set<String> getDiskNameUuids(){
        return this.diskNames.keySet();
    }
}
