/*
 * Request to stop a system backup, holding how many seconds to wait. The value stays 0 unless
 * setSecondsToWait is called, and the setter returns the instance for chaining.
 */
package com.company.product.services.selfbackup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class StopBackupSystemRequest extends AsyncSupportedRequest {

    private int secondsToWait;

    public int getSecondsToWait() {
        return secondsToWait;
    }

    public StopBackupSystemRequest setSecondsToWait(int secondsToWait) {
        this.secondsToWait = secondsToWait;
        return this;
    }

    @Override
    public String toString() {
        return "StopBackupSystemRequest{\n" +
                "secondsToWait=" + secondsToWait +
                "} " + super.toString();
    }
}
