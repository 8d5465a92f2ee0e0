/*
 * Mutable parameter object holding everything a differential selection service reads for one
 * decision. It holds the source VM and job, whether the target exists, the list of plugin call
 * error reasons, and the retry position and count. It also holds the requested mode, fallback mode
 * and fallback behaviour, the activity and the hypervisor type. Each setter stores its value and
 * returns this, typed as the abstract class, so a chain that starts with one of these setters
 * loses the subclass type. Subclass-specific setters must therefore come first in a chain, or the
 * result must be cast back. Nothing is validated, and unset fields keep Java defaults (null,
 * false, 0).
 */
package com.company.product.services.job.run.processing.service.differential.call;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractGetDifferentialModeRequest {

    private VirtualMachine sourceVm;
    private Job job;
    private boolean targetExists;
    /**
     * isCbtErrorOnLastCall in the selection service reads only the last element of this list,
     * treating it as the reason from the most recent call.
     */
    private List<ExtendedCallResult.REASON> pluginCallErrorHistory;
    /**
     * Set independently of lastRetry; neither setter touches the other flag.
     */
    private boolean nextLastRetry;
    private boolean lastRetry;
    private int retryCount;
    private JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode;
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode;
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior;
    private EventConstants.ACTIVITY activity;
    CommonConstants.HvType hvType;

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Stores any int as given, with no range check.
     */
    public AbstractGetDifferentialModeRequest setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public boolean isTargetExists() {
        return targetExists;
    }

    public AbstractGetDifferentialModeRequest setTargetExists(boolean targetExists) {
        this.targetExists = targetExists;
        return this;
    }

    public VirtualMachine getSourceVm() {
        return sourceVm;
    }

    public AbstractGetDifferentialModeRequest setSourceVm(VirtualMachine sourceVm) {
        this.sourceVm = sourceVm;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public AbstractGetDifferentialModeRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public boolean getLastRetry() {
        return lastRetry;
    }

    public AbstractGetDifferentialModeRequest setLastRetry(boolean lastRetry) {
        this.lastRetry = lastRetry;
        return this;
    }

    public List<ExtendedCallResult.REASON> getPluginCallErrorHistory() {
        return pluginCallErrorHistory;
    }

    public AbstractGetDifferentialModeRequest setPluginCallErrorHistory(List<ExtendedCallResult.REASON> pluginCallErrorHistory) {
        this.pluginCallErrorHistory = pluginCallErrorHistory;
        return this;
    }

    public boolean isNextLastRetry() {
        return nextLastRetry;
    }

    public AbstractGetDifferentialModeRequest setNextLastRetry(boolean nextLastRetry) {
        this.nextLastRetry = nextLastRetry;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_MODE getRequestedMode() {
        return requestedMode;
    }

    public AbstractGetDifferentialModeRequest setRequestedMode(JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode) {
        this.requestedMode = requestedMode;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE getRequestedFallbackMode() {
        return requestedFallbackMode;
    }

    public AbstractGetDifferentialModeRequest setRequestedFallbackMode(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode) {
        this.requestedFallbackMode = requestedFallbackMode;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR getRequestedFallbackBehavior() {
        return requestedFallbackBehavior;
    }

    public AbstractGetDifferentialModeRequest setRequestedFallbackBehavior(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior) {
        this.requestedFallbackBehavior = requestedFallbackBehavior;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public AbstractGetDifferentialModeRequest setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public AbstractGetDifferentialModeRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    @Override
    public String toString() {
        // Prints only the error history, the two retry flags, the retry count and the activity.
        // The VM, job, target flag, requested modes and hypervisor type are left out.
        // Arrays.asList receives the list as a single element, so a history [A, B] prints as [[A,
        // B]] and a null history prints as [null].
        return "GetDifferentialModeRequest{" +
               " pluginCallErrorHistory=" + Arrays.asList(pluginCallErrorHistory).toString() +
               ", lastRetry=" + lastRetry +
               ", nextLastRetry=" + nextLastRetry +
               ", retryCount=" + retryCount +
               ", activity=" + activity +
               '}';
    }
}
