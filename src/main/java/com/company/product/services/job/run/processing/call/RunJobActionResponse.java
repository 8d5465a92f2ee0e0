/*
 * Result of running one job-level action: an ACTION_RESULT, a retry flag and an optional reason
 * text. The constructor is private, so instances come from the static factories. Each factory sets
 * the result and, in the overloads that take one, a reason. Callers can then chain setCanRetry or
 * the other setters.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy.ACTION_RESULT;
import com.company.product.utils.Utils;

public class RunJobActionResponse {

    private ACTION_RESULT result;
    /**
     * No factory sets this, so it stays false unless a caller chains setCanRetry(true).
     */
    private boolean canRetry = false;
    private String reason;

    public static RunJobActionResponse succeeded() {
        return new RunJobActionResponse().setResult(ACTION_RESULT.OK);
    }

    /**
     * The no-argument factories leave reason null; only the String and Throwable overloads fill
     * it.
     */
    public static RunJobActionResponse skipped() {
        return new RunJobActionResponse().setResult(ACTION_RESULT.SKIPPED);
    }

    public static RunJobActionResponse skipped(String reason) {
        return new RunJobActionResponse().setResult(ACTION_RESULT.SKIPPED).setReason(reason);
    }

    public static RunJobActionResponse failed() {
        return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED);
    }

    public static RunJobActionResponse failed(Throwable throwable) {
        return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED).setReason(throwable);
    }

    /**
     * Same as failed(Throwable), except the result is FAILED_CRITICALLY.
     */
    public static RunJobActionResponse failedCritically(Throwable throwable) {
        return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED_CRITICALLY).setReason(throwable);
    }

    public static RunJobActionResponse failed(String reason) {
        return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED).setReason(reason);
    }

    public static RunJobActionResponse failedCritically(String reason) {
        return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED_CRITICALLY).setReason(reason);
    }

    public static RunJobActionResponse stopped() {
        return new RunJobActionResponse().setResult(ACTION_RESULT.STOPPED);
    }

    private RunJobActionResponse() {
    }

    public ACTION_RESULT getResult() {
        return result;
    }

    public RunJobActionResponse setResult(ACTION_RESULT result) {
        this.result = result;
        return this;
    }

    public boolean getCanRetry() {
        return canRetry;
    }

    public RunJobActionResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public RunJobActionResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * A Throwable is turned into text by Utils.getDescription before it is stored. A literal null
     * passed to setReason or to a factory is ambiguous between the String and Throwable overloads
     * and needs a cast.
     */
    public RunJobActionResponse setReason(Throwable t) {
        this.reason = Utils.getDescription(t);
        return this;
    }

}
