/*
 * Result of running one site recovery action item: one of four outcomes, a flag saying whether the
 * item may be retried, and an optional reason text. Static factories create a response with its
 * result already set, and the isX methods test that result.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.utils.Utils;

public class RunSiteRecoveryActionItemResponse {

    public enum RESULT {
        SUCCEEDED, FAILED, STOPPED, SKIPPED
    }

    private RESULT result;
    /**
     * False by default, including in every factory, and only setCanRetry turns it on.
     */
    private boolean canRetry = false;
    private String reason;

    public static RunSiteRecoveryActionItemResponse succeeded() {
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.SUCCEEDED);
    }

    public static RunSiteRecoveryActionItemResponse failed() {
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.FAILED);
    }

    public static RunSiteRecoveryActionItemResponse skipped() {
        // The reason stays null here. Use the overload that takes a reason to record why the item
        // was skipped.
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.SKIPPED);
    }

    public static RunSiteRecoveryActionItemResponse skipped(String reason) {
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.SKIPPED).setReason(reason);
    }

    public static RunSiteRecoveryActionItemResponse failed(String reason) {
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.FAILED).setReason(reason);
    }

    public static RunSiteRecoveryActionItemResponse failed(Throwable throwable) {
        // The throwable is turned into text through Utils.getDescription, so the response keeps
        // only that description, not the exception itself.
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.FAILED).setReason(throwable);
    }

    public static RunSiteRecoveryActionItemResponse stopped() {
        return new RunSiteRecoveryActionItemResponse().setResult(RESULT.STOPPED);
    }

    public boolean isSucceeded() {
        // A response built with the bare constructor has a null result, so every isX check returns
        // false. Calling equals on the constant avoids a NullPointerException in that case.
        return RESULT.SUCCEEDED.equals(result);
    }

    public boolean isFailed() {
        return RESULT.FAILED.equals(result);
    }

    public boolean isStopped() {
        return RESULT.STOPPED.equals(result);
    }

    public boolean isSkipped() {
        return RESULT.SKIPPED.equals(result);
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public RunSiteRecoveryActionItemResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public RunSiteRecoveryActionItemResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * Replaces any earlier reason with the description of the given throwable.
     */
    public RunSiteRecoveryActionItemResponse setReason(Throwable t) {
        this.reason = Utils.getDescription(t);
        return this;
    }

    public RESULT getResult() {
        return result;
    }

    public RunSiteRecoveryActionItemResponse setResult(RESULT result) {
        this.result = result;
        return this;
    }
}
