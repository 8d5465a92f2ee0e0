/*
 * Result of running one action on a job object: an ACTION_RESULT, a retry flag, an optional reason
 * text and a seconds-spent count. The constructor is private, so instances come only from the
 * static factories. The is* methods classify the result, and isFailedByIncompleteSavepoint
 * inspects the reason text.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.api.plugin.misc.call.ExtendedCallResult.REASON;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy.ACTION_RESULT;
import com.company.product.utils.Utils;

public class RunJobObjectActionResponse {

    private ACTION_RESULT result;
    private boolean canRetry = false;
    private String reason;
    private int secondsSpent;

    public static RunJobObjectActionResponse succeeded() {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.OK);
    }

    public static RunJobObjectActionResponse skipped() {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.SKIPPED);
    }

    public static RunJobObjectActionResponse skipped(String reason) {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.SKIPPED).setReason(reason);
    }

    public static RunJobObjectActionResponse skipped(Throwable throwable) {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.SKIPPED).setReason(throwable);
    }

    /**
     * Sets SKIP_RUN, a different constant from SKIPPED, so isOkOrSkipped returns false for it.
     */
    public static RunJobObjectActionResponse skipRun() {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.SKIP_RUN);
    }


    public static RunJobObjectActionResponse failed() {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.FAILED);
    }

    public static RunJobObjectActionResponse failed(Throwable throwable) {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.FAILED).setReason(throwable);
    }

    public static RunJobObjectActionResponse failed(String reason) {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.FAILED).setReason(reason);
    }

    public static RunJobObjectActionResponse stopped() {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.STOPPED);
    }

    /**
     * WAITING is matched by none of the is* checks below.
     */
    public static RunJobObjectActionResponse waiting(String reason) {
        return new RunJobObjectActionResponse().setResult(ACTION_RESULT.WAITING).setReason(reason);
    }

    private RunJobObjectActionResponse() {
    }

    /**
     * Each check calls equals on the constant, so a null result makes it return false instead of
     * throwing.
     */
    public boolean isOk() {
        return ACTION_RESULT.OK.equals(result);
    }

    public boolean isStopped() {
        return ACTION_RESULT.STOPPED.equals(result);
    }

    public boolean isFail() {
        return ACTION_RESULT.FAILED.equals(result);
    }

    /**
     * True for OK and SKIPPED only; SKIP_RUN, WAITING, STOPPED and FAILED give false.
     */
    public boolean isOkOrSkipped() {

        return isOk() || ACTION_RESULT.SKIPPED.equals(result);
    }

    public ACTION_RESULT getResult() {
        return result;
    }

    public RunJobObjectActionResponse setResult(ACTION_RESULT result) {
        this.result = result;
        return this;
    }

    public boolean getCanRetry() {
        return canRetry;
    }

    public RunJobObjectActionResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public RunJobObjectActionResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public RunJobObjectActionResponse setReason(Throwable t) {
        this.reason = Utils.getDescription(t);
        return this;
    }

    public int getSecondsSpent() {
        return secondsSpent;
    }

    /**
     * Returns void, so it cannot end a factory chain. The count is 0 when this is never called.
     */
    public void setSecondsSpent(int second) {
        this.secondsSpent = second;
    }

    /**
     * True only when reason matches the text of REASON.INCOMPLETE_BACKUP_WITH_FULL exactly, as
     * when that text was passed to a String factory or to setReason. A null reason, or a Throwable
     * description with other text, gives false.
     */
    public boolean isFailedByIncompleteSavepoint() {
        return REASON.INCOMPLETE_BACKUP_WITH_FULL.toString().equals(getReason());
    }
}
