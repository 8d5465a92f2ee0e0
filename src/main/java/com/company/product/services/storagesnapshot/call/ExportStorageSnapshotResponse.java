/*
 * Result of exporting a storage snapshot: SUCCEEDED or FAILED, plus the volumeWwn, exported volume
 * id and target name on success, or a reason on failure. Every setter returns this, so fields can
 * be chained onto a factory call.
 */
package com.company.product.services.storagesnapshot.call;

public class ExportStorageSnapshotResponse {
    private RESULT result;
    private String volumeWwn;
    private String exportedVolumeId;
    private String targetName;
    private String reason;

    /**
     * Sets only the result; volumeWwn, exportedVolumeId and targetName stay null until the caller
     * chains their setters.
     */
    public static ExportStorageSnapshotResponse succeeded() {
        return new ExportStorageSnapshotResponse().setResult(RESULT.SUCCEEDED);
    }

    public static ExportStorageSnapshotResponse failed() {
        return new ExportStorageSnapshotResponse().setResult(RESULT.FAILED);
    }

    public static ExportStorageSnapshotResponse failed(String reason) {
        return new ExportStorageSnapshotResponse().setResult(RESULT.FAILED).setReason(reason);
    }

    /**
     * A null result makes both isSucceeded and isFailed return false, because equals is called on
     * the constant rather than on the field.
     */
    public boolean isSucceeded() {
        return RESULT.SUCCEEDED.equals(result);
    }

    public boolean isFailed() {
        return RESULT.FAILED.equals(result);
    }

    public RESULT getResult() {
        return result;
    }

    public String getVolumeWwn() {
        return volumeWwn;
    }

    public String getExportedVolumeId() {
        return exportedVolumeId;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getReason() {
        return reason;
    }

    public ExportStorageSnapshotResponse setResult(RESULT result) {
        this.result = result;
        return this;
    }

    public ExportStorageSnapshotResponse setVolumeWwn(String volumeWwn) {
        this.volumeWwn = volumeWwn;
        return this;
    }

    public ExportStorageSnapshotResponse setExportedVolumeId(String exportedVolumeId) {
        this.exportedVolumeId = exportedVolumeId;
        return this;
    }

    public ExportStorageSnapshotResponse setTargetName(String targetName) {
        this.targetName = targetName;
        return this;
    }

    public ExportStorageSnapshotResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public enum RESULT {
        SUCCEEDED, FAILED
    }
}
