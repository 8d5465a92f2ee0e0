/*
 * Result of a differential mode selection. It holds the tracking mode to use, the action to take
 * if tracking fails, and two flags telling the run whether to reset the hypervisor first and
 * whether to skip retries afterwards. The four-argument constructor always marks the inherited
 * result as FINISHED. none() builds the default answer: mode NONE, action FAIL, and both flags
 * false. There are no setters, so the four values are fixed once constructed.
 */
package com.company.product.services.job.run.processing.service.differential.call;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.services.core.request.Response;

public class GetDifferentialModeResponse extends Response {

    private JobConstants.DIFF_TRACKING_MODE differentialTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction;
    private boolean resetHypervisorBeforeRun;
    private boolean doNotRetryAfterRun;

    public static GetDifferentialModeResponse none() {
        return (GetDifferentialModeResponse) new GetDifferentialModeResponse(
                JobConstants.DIFF_TRACKING_MODE.NONE,
                JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL,
                false, false
        ).setResult(RESULT.FINISHED);
    }

    /**
     * Leaves the mode and action null and both flags false, and, unlike the four-argument
     * constructor, does not set the result.
     */
    public GetDifferentialModeResponse() {
    }

    public GetDifferentialModeResponse(JobConstants.DIFF_TRACKING_MODE differentialTrackingMode, JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction, boolean resetHypervisorBeforeRun, boolean doNotRetryAfterRun) {
        this.differentialTrackingMode = differentialTrackingMode;
        this.differentialTrackingFallbackAction = differentialTrackingFallbackAction;
        this.resetHypervisorBeforeRun = resetHypervisorBeforeRun;
        this.doNotRetryAfterRun = doNotRetryAfterRun;
        setResult(RESULT.FINISHED);
    }

    public JobConstants.DIFF_TRACKING_MODE getDifferentialTrackingMode() {
        return differentialTrackingMode;
    }

    public JobConstants.DIFF_TRACKING_FALLBACK_ACTION getDifferentialTrackingFallbackAction() {
        return differentialTrackingFallbackAction;
    }

    public boolean isDoNotRetryAfterRun() {
        return doNotRetryAfterRun;
    }

    public boolean isResetHypervisorBeforeRun() {
        return resetHypervisorBeforeRun;
    }

    /**
     * The inherited result is not included in the output.
     */
    @Override
    public String toString() {
        return "GetDifferentialModeResponse{" +
               "differentialTrackingMode=" + differentialTrackingMode +
               ", differentialTrackingFallbackAction=" + differentialTrackingFallbackAction +
               ", resetHypervisorBeforeRun=" + resetHypervisorBeforeRun +
               ", doNotRetryAfterRun=" + doNotRetryAfterRun +
               '}';
    }
}
