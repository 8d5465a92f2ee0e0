/*
 * Recovery response that adds a result list to the error flag and message kept by
 * RecoveryResponse. The no-argument constructor leaves the list null, and the two-argument one
 * forwards the error state.
 */
package com.company.product.services.rts.msad.core.call;

import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;

import java.util.List;

public class MsAdItemRecoveryResponse extends RecoveryResponse {
    private List recoveryResult;

    public MsAdItemRecoveryResponse() {
    }

    public MsAdItemRecoveryResponse(boolean hasError, String errorMessage) {
        super(hasError, errorMessage);
    }

    public List getRecoveryResult() {
        return recoveryResult;
    }

    public void setRecoveryResult(List<MsAdUserInfo> users) {
        this.recoveryResult = users;
    }
}
