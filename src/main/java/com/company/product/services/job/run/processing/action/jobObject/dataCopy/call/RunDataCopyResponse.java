/*
 * Describes the outcome of one data copy run: action result, text reason, retry flag, plugin
 * reason, duration and last plugin job state. The static factories fix the result, and also the
 * retry flag for failed and stopped runs. The other fields are filled through setters that return
 * this, so a response is built by chaining. SavepointCorruptionHandlingService reads the result,
 * retry flag and plugin reason to decide on a re-run.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.call;

import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.utils.Utils;

public class RunDataCopyResponse {

	private JobObjectRunStrategy.ACTION_RESULT result;
	private String reason;
	/**
	 * Defaults to false, so succeeded() and skipped() responses never ask for a retry unless
	 * setRetry is called.
	 */
	private boolean retry;
	private ExtendedCallResult.REASON pluginReason;
	/**
	 * Stays null unless set, so readers must allow for a missing duration.
	 */
	private Long durationMs;
	private JobStateInfo lastPluginJobState;

	public static RunDataCopyResponse succeeded() {
		return new RunDataCopyResponse()
				.setResult(JobObjectRunStrategy.ACTION_RESULT.OK);
	}

	public static RunDataCopyResponse skipped() {
		return new RunDataCopyResponse()
				.setResult(JobObjectRunStrategy.ACTION_RESULT.SKIPPED);
	}

	public static RunDataCopyResponse failed(boolean retry) {
		return new RunDataCopyResponse()
				.setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED)
				.setRetry(retry);
	}

	public static RunDataCopyResponse stopped(boolean retry) {
		return new RunDataCopyResponse()
				.setResult(JobObjectRunStrategy.ACTION_RESULT.STOPPED)
				.setRetry(retry);
	}

	/**
	 * Compares enum constants by identity. Passing null always returns false because of the null
	 * guard.
	 */
	public boolean hasPluginReason(ExtendedCallResult.REASON reason) {
		return (pluginReason != null && pluginReason == reason);
	}

	public RunDataCopyResponse setPluginReason(ExtendedCallResult.REASON pluginReason) {
		this.pluginReason = pluginReason;
		return this;
	}

	public ExtendedCallResult.REASON getPluginReason() {
		return pluginReason;
	}

	public Long getDurationMs() {
		return durationMs;
	}

	public RunDataCopyResponse setDurationMs(Long durationMs) {
		this.durationMs = durationMs;
		return this;
	}

	public JobObjectRunStrategy.ACTION_RESULT getResult() {
		return result;
	}

	public String getReason() {
		return reason;
	}

	public RunDataCopyResponse setResult(JobObjectRunStrategy.ACTION_RESULT result) {
		this.result = result;
		return this;
	}

	public RunDataCopyResponse setReason(String reason) {
		this.reason = reason;
		return this;
	}

	/**
	 * Replaces any earlier reason with the description of the throwable.
	 */
	public RunDataCopyResponse setReason(Throwable t) {
		this.reason = Utils.getDescription(t);
		return this;
	}

	public JobStateInfo getLastPluginJobState() {
		return lastPluginJobState;
	}

	public RunDataCopyResponse setLastPluginJobState(JobStateInfo lastPluginJobState) {
		this.lastPluginJobState = lastPluginJobState;
		return this;
	}

	public boolean getRetry() {
		return retry;
	}

	public RunDataCopyResponse setRetry(boolean retry) {
		this.retry = retry;
		return this;
	}

}
