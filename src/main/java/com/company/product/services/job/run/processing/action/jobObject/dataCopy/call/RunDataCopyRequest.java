/*
 * Carries the inputs of one data copy run: source object info, the plugin job service, the plugin
 * request to execute, and the job object run context. Each setter returns this, so a request can
 * be built in one chained expression.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.call;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;

public class RunDataCopyRequest {

	private SourceObjectInfo srcInfo;
	private JobService pluginJobService;
	private ExecuteJobRequest pluginRequest;
	private JobObjectRunContext context;

	public SourceObjectInfo getSrcInfo() {
		return srcInfo;
	}

	public RunDataCopyRequest setSrcInfo(SourceObjectInfo srcInfo) {
		this.srcInfo = srcInfo;
		return this;
	}

	public JobService getPluginJobService() {
		return pluginJobService;
	}

	public RunDataCopyRequest setPluginJobService(JobService pluginJobService) {
		this.pluginJobService = pluginJobService;
		return this;
	}

	public ExecuteJobRequest getPluginRequest() {
		return pluginRequest;
	}

	public RunDataCopyRequest setPluginRequest(ExecuteJobRequest pluginRequest) {
		this.pluginRequest = pluginRequest;
		return this;
	}

	/**
	 * Taken from the context rather than stored; it is null until setContext has been given a
	 * non-null context.
	 */
	public JobRunContext getParentContext() {
		return context != null ? context.getParentContext() : null;
	}

	public JobObjectRunContext getContext() {
		return context;
	}

	public RunDataCopyRequest setContext(JobObjectRunContext context) {
		this.context = context;
		return this;
	}

}
