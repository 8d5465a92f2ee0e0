/*
 * The result of a plugin call, made only through the three factories, as the constructor is
 * private. Every instance has a ReasonInfo, and the factories always leave its exception null.
 */
package com.company.product.api.plugin.misc.call;

public class ExtendedCallResultImpl implements ExtendedCallResult {

    private final RESULT result;
    private final boolean retry;
    private final ReasonInfo reasonInfo;

    /**
     * Always builds a new ReasonInfo, so getReasonInfo never returns null.
     */
    private ExtendedCallResultImpl(RESULT result, boolean retry, REASON reason, Exception exception) {
        this.result = result;
        this.retry = retry;
        this.reasonInfo = new ReasonInfo(reason, exception);
    }

    public static ExtendedCallResult succeeded() {
        return new ExtendedCallResultImpl(RESULT.OK, false, REASON.NONE, null);
    }

    /**
     * Only a failure can ask for a retry; succeeded and stopped both pass false and reason NONE.
     * For example, failed(true, REASON.SOURCE_DISK_MISSING) gives result FAILED, canRetry true and
     * that reason.
     */
    public static ExtendedCallResult failed(boolean retry, REASON reason) {
        return new ExtendedCallResultImpl(RESULT.FAILED, retry, reason, null);
    }

    public static ExtendedCallResult stopped() {
        return new ExtendedCallResultImpl(RESULT.STOPPED, false, REASON.NONE, null);
    }

    @Override
    public RESULT getResult() {
        return result;
    }

    @Override
    public boolean canRetry() {
        return retry;
    }

    @Override
    public ReasonInfo getReasonInfo() {
        return reasonInfo;
    }
}
