/*
 * Mutable result of a snapshot action. The factories set SUCCEEDED or FAILED with an optional
 * reason, and the chaining setters add further fields such as snapshotId.
 */
package com.company.product.services.storagesnapshot.call;

public class DoStorageSnapshotActionResponse {
    private RESULT result;
    private String snapshotId;
    private String reason;

    public enum RESULT {
        SUCCEEDED, FAILED
    }

    /**
     * Calls equals on the enum constant, so a response whose result was never set is neither
     * succeeded nor failed and does not throw.
     */
    public boolean isSucceeded() {
        return RESULT.SUCCEEDED.equals(result);
    }

    public boolean isFailed() {
        return RESULT.FAILED.equals(result);
    }

    /**
     * Sets only the result; the caller must chain setSnapshotId when a snapshot id is needed.
     */
    public static DoStorageSnapshotActionResponse succeeded() {
        return new DoStorageSnapshotActionResponse().setResult(RESULT.SUCCEEDED);
    }

    public static DoStorageSnapshotActionResponse failed() {
        return new DoStorageSnapshotActionResponse().setResult(RESULT.FAILED);
    }

    public static DoStorageSnapshotActionResponse failed(String reason) {
        return new DoStorageSnapshotActionResponse().setResult(RESULT.FAILED).setReason(reason);
    }

    public RESULT getResult() {
        return result;
    }

    public DoStorageSnapshotActionResponse setResult(RESULT result) {
        this.result = result;
        return this;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public DoStorageSnapshotActionResponse setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public DoStorageSnapshotActionResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }
}
