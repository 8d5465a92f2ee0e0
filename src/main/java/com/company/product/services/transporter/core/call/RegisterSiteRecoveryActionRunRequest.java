/*
 * Same shape as the job-run registration request with a site recovery action added. The job, the
 * action and the request descriptions are fixed at construction through final fields and read back
 * by getters. The list is stored as given, not copied.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.List;

public class RegisterSiteRecoveryActionRunRequest {
	private final Job job;
	private final SiteRecoveryAction siteRecoveryAction;
	private final List<RequestDescription> requestDescriptions;

	public Job getJob() {
		return job;
	}

	public SiteRecoveryAction getSiteRecoveryAction() {
		return siteRecoveryAction;
	}

	public List<RequestDescription> getRequestDescriptions() {
		return requestDescriptions;
	}

	/**
	 * Arguments are stored unchanged, with no null checks.
	 */
	public RegisterSiteRecoveryActionRunRequest(Job job, SiteRecoveryAction siteRecoveryAction, List<RequestDescription> requestDescriptions) {
		this.job = job;
		this.siteRecoveryAction = siteRecoveryAction;
		this.requestDescriptions = requestDescriptions;
	}
}
