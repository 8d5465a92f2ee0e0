/*
 * Read-only snapshot of an ItemRecoveryOperation's id, state, reason, hint, progress and found
 * count, taken when constructed.
 */
package com.company.product.services.flr.core.model;

public class OperationStatus {
    private final String operationId;

    private final ItemRecoveryOperation.STATE state;

    private final String reason;

    private final String reasonHint;

    private int progress;

    private int found;

    /**
     * Copies each value once, so later updates to op are not reflected; a null op throws
     * NullPointerException.
     */
    public OperationStatus(ItemRecoveryOperation op) {
        this.operationId = op.getId();
        this.state = op.getState();
        this.reason = op.getReason();
        this.progress = op.getProgress();
        this.found = op.getFound();
        this.reasonHint = op.getReasonHint();
    }

    public int getProgress() {
        return progress;
    }

    public int getFound() {
        return found;
    }

    public String getOperationId() {
        return operationId;
    }

    public ItemRecoveryOperation.STATE getState() {
        return state;
    }

    public String getReason() {
        return reason;
    }

    public String getReasonHint() {
        return reasonHint;
    }
}
