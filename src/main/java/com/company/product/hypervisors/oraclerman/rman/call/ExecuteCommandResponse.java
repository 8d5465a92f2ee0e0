/*
 * Carries the outcome of a command run: a SUCCESS, FAILED or STOPPED result, an optional exit code
 * and the captured output. The static factories build each case, and setFailed can later change
 * the result to FAILED while keeping code and output.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

public class ExecuteCommandResponse {
    
    public static enum RESULT {
        
        SUCCESS, FAILED, STOPPED
        
    }
    
    private RESULT result;
    private Integer exitCode;
    private String output;

    /**
     * The exit code stays null for a successful result.
     */
    public static ExecuteCommandResponse success(String output) {
        return new ExecuteCommandResponse().setResult(RESULT.SUCCESS).setOutput(output);
    }

    public static ExecuteCommandResponse failed(String output, Integer exitCode) {
        return new ExecuteCommandResponse().setResult(RESULT.FAILED).setExitCode(exitCode).setOutput(output);
    }

    public static ExecuteCommandResponse stopped(String output, Integer exitCode) {
        return new ExecuteCommandResponse().setResult(RESULT.STOPPED).setExitCode(exitCode).setOutput(output);
    }

    /**
     * Comparing from the constant side makes a null result return false instead of throwing.
     */
    public boolean isSuccess() {
        return RESULT.SUCCESS.equals(result);
    }

    /**
     * Anything not SUCCESS counts as failed, so a STOPPED response or one with a null result gives
     * true here as well as from isStopped.
     */
    public boolean isFailed() {
        return !isSuccess();
    }
    
    public boolean isStopped() {
        return RESULT.STOPPED.equals(result);
    }
    
    public ExecuteCommandResponse setFailed() {
        this.result = RESULT.FAILED;
        return this;
    }

    public RESULT getResult() {
        return result;
    }

    public Integer getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }

    public ExecuteCommandResponse setResult(RESULT result) {
        this.result = result;
        return this;
    }

    public ExecuteCommandResponse setExitCode(Integer exitCode) {
        this.exitCode = exitCode;
        return this;
    }

    public ExecuteCommandResponse setOutput(String output) {
        this.output = output;
        return this;
    }

    @Override
    public String toString() {
        return "ExecuteCommandResponse(result=" + this.getResult() + ", exitCode=" + this.getExitCode() + ", output=" + this.getOutput() + ")";
    }
    
}
