/*
 * Shared constants for automation workflows: the character that starts a placeholder, the job
 * outcomes a workflow can trigger on, and the placeholder names for job data.
 */
package com.company.product.services.util.expert.automation.core;

public class ExpertAutomationConstants {
	public static final char PARAMETER_PREFIX = '$';

	public enum TRIGGER_CONDITION {
		NONE,
		JOB_FINISHED,
		JOB_SUCCEEDED,
		JOB_STOPPED,
		JOB_FAILED
	}

	/**
	 * Each value is the name written after the prefix, for example $jobname; the resolver matches
	 * it ignoring case.
	 */
	public enum PARAMETER {
		TENANT_UUID("tenantuuid"),
		JOB_ID("jobid"),
		JOB_NAME("jobname"),
		JOB_STATE("jobstate"),
		JOB_DURATION("jobduration"),
		JOB_TRANSFERRED("jobtransferred"),
		JOB_SPEED("jobspeed");
		private final String value;

		public String getValue() {
			return value;
		}

		PARAMETER(String value) {
			this.value = value;
		}
	}
}
