package com.company.product.services.transporter.core.call;

/**
 * Transporter load request call response.
 */
public class TransporterLoadResponse {

    /**
     * If set to false, object fields cannot be considered, when determining transporter suitability
     */
    private final boolean valid;

    /**
     * Job count, allocated on transporter machine
     */
    private final int jobCount;

    /**
     * Current transporter load
     */
    private final int currentLoad;

    /**
     * Placeholder answer: marked invalid, so its zero counts must not be read as a real load.
     */
    public TransporterLoadResponse() {
        this.valid = false;
        this.jobCount = 0;
        this.currentLoad = 0;
    }

    /**
     * Built from real figures, so always marked valid.
     */
    public TransporterLoadResponse(int jobCount, int currentLoad) {
        this.valid = true;
        this.jobCount = jobCount;
        this.currentLoad = currentLoad;
    }

    public boolean isValid() {
        return valid;
    }

    public int getJobCount() {
        return jobCount;
    }

    public int getCurrentLoad() {
        return currentLoad;
    }

    /**
     * Sets the valid flag directly, so an invalid response may still carry non-zero counts.
     */
    @SuppressWarnings("unused")
    public TransporterLoadResponse(boolean valid, int jobCount, int currentLoad) {
        this.valid = valid;
        this.jobCount = jobCount;
        this.currentLoad = currentLoad;
    }
}
