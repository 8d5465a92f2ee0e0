/*
 * Pairs a job with its request descriptions for registration. Final fields fix both references;
 * the list is stored and returned as given, not copied, so the caller and readers share it.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.List;

/**
 * Register job run on transporter
 */
public class RegisterJobRunRequest {
	private final Job job;
	private final List<RequestDescription> requestDescriptions;

	public Job getJob() {
		return job;
	}

	public List<RequestDescription> getRequestDescriptions() {
		return requestDescriptions;
	}

	public RegisterJobRunRequest(Job job, List<RequestDescription> requestDescriptions) {
		this.job = job;
		this.requestDescriptions = requestDescriptions;
	}
}
