/*
 * Holds the result of checking a manually chosen transporter setup as three flags: whether the
 * from transporter is available, whether the host can be reached, and whether the to transporter
 * can be reached. All three are set in the constructor and only read afterwards; toString prints
 * each one by name.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

public class ManualTransporterValidationResponse {
    private boolean fromTransporterAvailable;
    private boolean hostAccessAvailable;
    private boolean toTransporterAccessAvailable;

    /**
     * Arguments follow the field order; because all three are booleans, passing them in the wrong
     * order still compiles.
     */
    public ManualTransporterValidationResponse(boolean fromTransporterAvailable, boolean hostAccessAvailable, boolean toTransporterAccessAvailable) {
        this.fromTransporterAvailable = fromTransporterAvailable;
        this.hostAccessAvailable = hostAccessAvailable;
        this.toTransporterAccessAvailable = toTransporterAccessAvailable;
    }

    public boolean isFromTransporterAvailable() {
        return fromTransporterAvailable;
    }

    public boolean isHostAccessAvailable() {
        return hostAccessAvailable;
    }

    public boolean isToTransporterAccessAvailable() {
        return toTransporterAccessAvailable;
    }

    @Override
    public String toString() {
        return "ManualTransporterValidationResponse{" +
                "fromTransporterAvailable=" + fromTransporterAvailable +
                ", hostAccessAvailable=" + hostAccessAvailable +
                ", toTransporterAccessAvailable=" + toTransporterAccessAvailable +
                '}';
    }
}
