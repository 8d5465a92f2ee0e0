/*
 * Base request for cartridge moves that adds a retry switch and fixed retry limits.
 */
package com.company.product.services.tape.device.library.core.call;

public class AbstractMoveTapeCartridgeRequest extends AbstractTapeLibraryRequest {

    private boolean retry;
    /**
     * The limits are constants: at most 3 retries, 3 * 60 * 1000 = 180000 per retry wait.
     */
    private final int maxRetry = 3;
    private final int retryTime = 3 * 60 * 1000; // 3 min

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public int getRetryTime() {
        return retryTime;
    }
}
