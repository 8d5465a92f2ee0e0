/*
 * Mutable holder for a nullable exit code and output text; each setter returns this, so a response
 * can be built in one chained expression.
 */
package com.company.product.hypervisors.shared.vmware.guest.call;

public class GuestProgramExecutionResponse {

    private Integer exitCode;

    private String output;

    public Integer getExitCode() {
        return exitCode;
    }

    public GuestProgramExecutionResponse setExitCode(Integer exitCode) {
        this.exitCode = exitCode;
        return this;
    }

    public String getOutput() {
        return output;
    }

    public GuestProgramExecutionResponse setOutput(String output) {
        this.output = output;
        return this;
    }
}
