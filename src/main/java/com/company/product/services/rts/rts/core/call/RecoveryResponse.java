/*
 * Reports whether a recovery step failed and why. Factory methods cover the success case and a
 * failure whose reason is taken from a CommonException's description.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.utils.Utils;

public class RecoveryResponse {

    /**
     * Defaults to false, so the no-argument constructor yields a success with a null reason.
     */
    private boolean isFailed = false;
    private String reason;

    public RecoveryResponse() {
    }

    public RecoveryResponse(boolean isFailed, String reason) {
        this.isFailed = isFailed;
        this.reason = reason;
    }

    public RecoveryResponse(boolean isFailed) {
        this.isFailed = isFailed;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public RecoveryResponse setFailed(boolean failed) {
        isFailed = failed;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public RecoveryResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    @Override
    public String toString() {
        // A null reason prints as "no data", while success() stores an empty string and so prints
        // reason=''.
        return "RecoveryResponse{" +
                "isFailed=" + isFailed +
                ", reason='" + (reason == null ? "no data" : reason) + '\'' +
                '}';
    }

    public static RecoveryResponse success() {
        return new RecoveryResponse(false, "");
    }

    public static RecoveryResponse failed(CommonException e) {
        return new RecoveryResponse(true, Utils.getDescription(e));
    }
}
