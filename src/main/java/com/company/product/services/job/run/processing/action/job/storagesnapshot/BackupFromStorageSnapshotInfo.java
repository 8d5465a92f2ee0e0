/*
 * Holds the storage-side state for one backup-from-storage-snapshot run, and one shared instance
 * is passed between the storage snapshot actions. InitStorageSnapshotCondition builds it with
 * fluent setters, filling the storage identity, type, the original hypervisor storage and host,
 * and a per-VM map keyed by VM vid. It then stores it in the job run context.
 * CreateStorageSnapshot later reads it back to send the create request, then writes the snapshot
 * id that the device returned and the name it generated. The VM map is concurrent, and VM entries
 * can be looked up or removed one vid at a time.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.constants.CommonConstants;

import java.util.concurrent.ConcurrentMap;

public class BackupFromStorageSnapshotInfo {

    private CommonConstants.StorageSnapshotDeviceType storageType;
    /**
     * Identifier of the storage device; CreateStorageSnapshot passes it as the target of the
     * create-snapshot request.
     */
    private String storageVid;
    private String storageName;

    /**
     * Contains output snapshot id (Which we received as output from DoSnapshotActionRequest call).
     */
    private String storageSnapshotId;
    // Name which is passed as input name on snapshot creation
    private String storageSnapshotName;
    private String exportedVolumeId;
    /**
     * Keyed by source VM vid, one entry per VM that runs in this job; stays null until setVms is
     * called, so the per-VM lookup and remove methods need it set first.
     */
    private ConcurrentMap<String, StorageSnapshotVmInfo> vms;

    /**
     * Set from the hypervisor storage vid reported by the storage support check in
     * InitStorageSnapshotCondition.
     */
    private String originalHypervisorStorageVid;
    private String originalHypervisorStorageName;

    private String snapshotHypervisorStorageId;
    private String snapshotHypervisorStorageName;

    private String hostMorId;

    /**
     * Returns null when the vid has no entry, for example a VM that was never in the run or was
     * already removed.
     */
    public StorageSnapshotVmInfo getStorageSnapshotVmInfo(String vmVid) {
        return vms.get(vmVid);
    }

    /**
     * Synchronized on this instance around the map's own atomic remove; removing a vid that is not
     * present leaves the map unchanged.
     */
    public synchronized void removeVmInfo(String vmVid) {
        vms.remove(vmVid);
    }

    public CommonConstants.StorageSnapshotDeviceType getStorageType() {
        return storageType;
    }

    public String getStorageVid() {
        return storageVid;
    }

    public String getStorageName() {
        return storageName;
    }

    public String getStorageSnapshotId() {
        return storageSnapshotId;
    }

    public String getStorageSnapshotName() {
        return storageSnapshotName;
    }

    public String getExportedVolumeId() {
        return exportedVolumeId;
    }

    /**
     * Returns the live map held in the field, so changes made through it change this object's
     * state.
     */
    public ConcurrentMap<String, StorageSnapshotVmInfo> getVms() {
        return vms;
    }

    public String getOriginalHypervisorStorageVid() {
        return originalHypervisorStorageVid;
    }

    public String getOriginalHypervisorStorageName() {
        return originalHypervisorStorageName;
    }

    public String getSnapshotHypervisorStorageId() {
        return snapshotHypervisorStorageId;
    }

    public String getSnapshotHypervisorStorageName() {
        return snapshotHypervisorStorageName;
    }

    public String getHostMorId() {
        return hostMorId;
    }

    @Override
    public String toString() {
        // Used for the success log line in InitStorageSnapshotCondition; the per-VM map is left
        // out, so the line shows only storage-level fields.
        return "BackupFromStorageSnapshotInfo(" +
                "storageType=" + this.getStorageType() +
                ", storageVid=" + this.getStorageVid() +
                ", storageName=" + this.getStorageName() +
                ", storageSnapshotId=" + this.getStorageSnapshotId() +
                ", storageSnapshotName=" + this.getStorageSnapshotName() +
                ", exportedVolumeId=" + this.getExportedVolumeId() +
                ", originalHypervisorStorageVid=" + this.getOriginalHypervisorStorageVid() +
                ", originalHypervisorStorageName=" + this.getOriginalHypervisorStorageName() +
                ", snapshotHypervisorStorageId=" + this.getSnapshotHypervisorStorageId() +
                ", snapshotHypervisorStorageName=" + this.getSnapshotHypervisorStorageName() +
                ", hostMorId=" + this.getHostMorId() +
                ")";
    }


    /**
     * Each setter returns this so the object can be built in one chained expression, as
     * InitStorageSnapshotCondition does.
     */
    public BackupFromStorageSnapshotInfo setStorageType(CommonConstants.StorageSnapshotDeviceType storageType) {
        this.storageType = storageType;
        return this;
    }

    public BackupFromStorageSnapshotInfo setStorageVid(String storageVid) {
        this.storageVid = storageVid;
        return this;
    }

    public BackupFromStorageSnapshotInfo setStorageName(String storageName) {
        this.storageName = storageName;
        return this;
    }

    public BackupFromStorageSnapshotInfo setStorageSnapshotId(String storageSnapshotId) {
        this.storageSnapshotId = storageSnapshotId;
        return this;
    }

    public BackupFromStorageSnapshotInfo setStorageSnapshotName(String storageSnapshotName) {
        this.storageSnapshotName = storageSnapshotName;
        return this;
    }

    public BackupFromStorageSnapshotInfo setExportedVolumeId(String exportedVolumeId) {
        this.exportedVolumeId = exportedVolumeId;
        return this;
    }

    /**
     * Stores the given map reference itself, so the caller and this object share one map from then
     * on.
     */
    public BackupFromStorageSnapshotInfo setVms(ConcurrentMap<String, StorageSnapshotVmInfo> vms) {
        this.vms = vms;
        return this;
    }

    public BackupFromStorageSnapshotInfo setOriginalHypervisorStorageVid(String originalHypervisorStorageVid) {
        this.originalHypervisorStorageVid = originalHypervisorStorageVid;
        return this;
    }

    public BackupFromStorageSnapshotInfo setOriginalHypervisorStorageName(String originalHypervisorStorageName) {
        this.originalHypervisorStorageName = originalHypervisorStorageName;
        return this;
    }

    public BackupFromStorageSnapshotInfo setSnapshotHypervisorStorageId(String snapshotHypervisorStorageId) {
        this.snapshotHypervisorStorageId = snapshotHypervisorStorageId;
        return this;
    }

    public BackupFromStorageSnapshotInfo setSnapshotHypervisorStorageName(String snapshotHypervisorStorageName) {
        this.snapshotHypervisorStorageName = snapshotHypervisorStorageName;
        return this;
    }

    public BackupFromStorageSnapshotInfo setHostMorId(String hostMorId) {
        this.hostMorId = hostMorId;
        return this;
    }
}
