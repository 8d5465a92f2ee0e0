/*
 * Result holder for the recovery-info selection, filled through chained setters that each return
 * this. recoverScn is set only for point-in-time recovery, and a reset incarnation key of 0 means
 * no reset incarnation applies.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.call;

public class SelectRecoveryInfoResponse {

    private Long recoverScn;
    private Long resetIncarnationKey;
    private Long currentIncarnationKey;
    private String restoreControlFileBackupPiece;

    public Long getRecoverScn() {
        return recoverScn;
    }

    public SelectRecoveryInfoResponse setRecoverScn(Long recoverScn) {
        this.recoverScn = recoverScn;
        return this;
    }

    public Long getResetIncarnationKey() {
        return resetIncarnationKey;
    }

    public SelectRecoveryInfoResponse setResetIncarnationKey(Long resetIncarnationKey) {
        this.resetIncarnationKey = resetIncarnationKey;
        return this;
    }

    public Long getCurrentIncarnationKey() {
        return currentIncarnationKey;
    }

    public SelectRecoveryInfoResponse setCurrentIncarnationKey(Long currentIncarnationKey) {
        this.currentIncarnationKey = currentIncarnationKey;
        return this;
    }

    public String getRestoreControlFileBackupPiece() {
        return restoreControlFileBackupPiece;
    }

    public SelectRecoveryInfoResponse setRestoreControlFileBackupPiece(String restoreControlFileBackupPiece) {
        this.restoreControlFileBackupPiece = restoreControlFileBackupPiece;
        return this;
    }

    /**
     * True only for a non-null key above 0, so both null and the 0 written when no reset
     * incarnation applies read as false.
     */
    public boolean isResetIncarnationKey() {
        return getResetIncarnationKey() != null && getResetIncarnationKey() > 0;
    }

}
