/*
 * Immutable request for one storage snapshot action. Because the constructor and setters are
 * private, it can only be built through createSnapshotRequest or destroySnapshotRequest. Each
 * factory fixes the action and fills the fields that action uses, and leaves the others null.
 */
package com.company.product.services.storagesnapshot.call;

public class DoStorageSnapshotActionRequest {
    /**
     * Final and set only by the private constructor, so a request never changes its action.
     */
    private final SNAPSHOT_ACTION action;

    private String storageVid;
    private String snapshotId;
    private String exportedVolumeId;
    private String snapshotDescription;

    private DoStorageSnapshotActionRequest(SNAPSHOT_ACTION action) {
        this.action = action;
    }

    /**
     * Destroy requests carry the exported volume id and leave snapshotDescription null.
     */
    public static DoStorageSnapshotActionRequest destroySnapshotRequest(String storageVid, String snapshotId, String exportedVolumeId) {
        return new DoStorageSnapshotActionRequest(SNAPSHOT_ACTION.DESTROY)
                .setStorageVid(storageVid)
                .setSnapshotId(snapshotId)
                .setExportedVolumeId(exportedVolumeId);
    }

    /**
     * Create requests carry a description and leave exportedVolumeId null.
     */
    public static DoStorageSnapshotActionRequest createSnapshotRequest(String storageVid, String snapshotId, String snapshotDescription) {
        return new DoStorageSnapshotActionRequest(SNAPSHOT_ACTION.CREATE)
                .setStorageVid(storageVid)
                .setSnapshotId(snapshotId)
                .setSnapshotDescription(snapshotDescription);
    }

    public SNAPSHOT_ACTION getAction() {
        return action;
    }

    public String getStorageVid() {
        return storageVid;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public String getExportedVolumeId() {
        return exportedVolumeId;
    }

    public String getSnapshotDescription() {
        return snapshotDescription;
    }

    /**
     * Private fluent setters let the factories chain assignments while keeping the request
     * read-only to callers.
     */
    private DoStorageSnapshotActionRequest setStorageVid(String storageVid) {
        this.storageVid = storageVid;
        return this;
    }

    private DoStorageSnapshotActionRequest setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
        return this;
    }

    private DoStorageSnapshotActionRequest setExportedVolumeId(String exportedVolumeId) {
        this.exportedVolumeId = exportedVolumeId;
        return this;
    }

    private DoStorageSnapshotActionRequest setSnapshotDescription(String snapshotDescription) {
        this.snapshotDescription = snapshotDescription;
        return this;
    }

    public enum SNAPSHOT_ACTION {
        CREATE,
        DESTROY
    }
}
