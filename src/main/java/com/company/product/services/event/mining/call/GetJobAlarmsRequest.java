/*
 * Bundles the arguments for fetching one job's alarms: the Job, a Joda start and finish time, and
 * a skipDismissed flag. Each setter returns this for chaining.
 */
package com.company.product.services.event.mining.call;

import com.company.product.services.job.management.core.model.Job;

import org.joda.time.DateTime;

public class GetJobAlarmsRequest {
	private Job job;
	private DateTime start;
	private DateTime finish;
	/**
	 * This is a primitive field, so it reads false when setSkipDismissed is never called.
	 */
	private boolean skipDismissed;

	public Job getJob() {
		return job;
	}

	public GetJobAlarmsRequest setJob(Job job) {
		this.job = job;
		return this;
	}

	public DateTime getStart() {
		return start;
	}

	public GetJobAlarmsRequest setStart(DateTime start) {
		this.start = start;
		return this;
	}

	public DateTime getFinish() {
		return finish;
	}

	public GetJobAlarmsRequest setFinish(DateTime finish) {
		this.finish = finish;
		return this;
	}

	public boolean isSkipDismissed() {
		return skipDismissed;
	}

	public GetJobAlarmsRequest setSkipDismissed(boolean skipDismissed) {
		this.skipDismissed = skipDismissed;
		return this;
	}
}
