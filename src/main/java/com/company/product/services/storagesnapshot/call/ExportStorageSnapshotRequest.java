/*
 * Carries the storage id and snapshot id for an export. The static factory fills both through the
 * chaining setters and stores the values without checks.
 */
package com.company.product.services.storagesnapshot.call;

public class ExportStorageSnapshotRequest {
    private String originalStorageVid;
    private String snapshotId;

    /**
     * Either argument may be null; it is stored unchanged.
     */
    public static ExportStorageSnapshotRequest exportStorageSnapshotRequest(String originalStorageVid, String snapshotId) {
        return new ExportStorageSnapshotRequest().setOriginalStorageVid(originalStorageVid).setSnapshotId(snapshotId);
    }

    public String getOriginalStorageVid() {
        return originalStorageVid;
    }

    public ExportStorageSnapshotRequest setOriginalStorageVid(String originalStorageVid) {
        this.originalStorageVid = originalStorageVid;
        return this;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public ExportStorageSnapshotRequest setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
        return this;
    }
}
