/*
 * Carries the data for recording one job run: the job, start time, optional finish time, whether
 * the run was scheduled, per-step-state integers, a planned count, optional duration, speed and
 * transfer amounts, and a list of live copy reports. Every setter assigns the given reference as
 * is and returns this same instance so calls can be chained; nothing is validated, so getters hand
 * back exactly what was set.
 */
package com.company.product.services.job.jobStatistics.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class AddJobRunInfoRequest {

	//request data
	private Job job;
	private DateTime started;
	private DateTime finished;  // optional
	/**
	 * A primitive, so it reads false when never set.
	 */
	private boolean scheduledRun;
	/**
	 * Keyed by execution step state, with one Integer per state; the map itself is held by
	 * reference, so later changes by the caller show through getStepStates.
	 */
	private Map<JobExecutionStep.STATE, Integer> stepStates;
	/**
	 * Marked optional but primitive, so an unset value reads as 0 and cannot be told apart from an
	 * explicit zero.
	 */
	private int plannedCount; //optional
	/**
	 * This and the next three are boxed Longs, so null means not supplied; code that unboxes them
	 * must check for null first.
	 */
	private Long duration; //optional
	private Long speed; //optional
	private Long dataTransferred; //optional
	private Long dataTransferredUncompressed; //optional
	private List<JobDataCopyReport> liveData;

	public List<JobDataCopyReport> getLiveData() {
		return liveData;
	}

	public AddJobRunInfoRequest setLiveData(List<JobDataCopyReport> liveData) {
		this.liveData = liveData;
		return this;
	}

	public Job getJob() {
		return job;
	}

	public AddJobRunInfoRequest setJob(Job job) {
		this.job = job;
		return this;
	}

	public DateTime getStarted() {
		return started;
	}

	public AddJobRunInfoRequest setStarted(DateTime started) {
		this.started = started;
		return this;
	}

	public DateTime getFinished() {
		return finished;
	}

	public AddJobRunInfoRequest setFinished(DateTime finished) {
		this.finished = finished;
		return this;
	}

	public boolean isScheduledRun() {
		return scheduledRun;
	}

	public AddJobRunInfoRequest setScheduledRun(boolean scheduledRun) {
		this.scheduledRun = scheduledRun;
		return this;
	}

	public Long getDuration() {
		return duration;
	}

	public AddJobRunInfoRequest setDuration(Long duration) {
		this.duration = duration;
		return this;
	}

	public Long getSpeed() {
		return speed;
	}

	public AddJobRunInfoRequest setSpeed(Long speed) {
		this.speed = speed;
		return this;
	}

	public Long getDataTransferred() {
		return dataTransferred;
	}

	public AddJobRunInfoRequest setDataTransferred(Long dataTransferred) {
		this.dataTransferred = dataTransferred;
		return this;
	}

	public Long getDataTransferredUncompressed() {
		return dataTransferredUncompressed;
	}

	public AddJobRunInfoRequest setDataTransferredUncompressed(Long dataTransferredUncompressed) {
		this.dataTransferredUncompressed = dataTransferredUncompressed;
		return this;
	}

	public Map<JobExecutionStep.STATE, Integer> getStepStates() {
		return stepStates;
	}

	public AddJobRunInfoRequest setStepStates(Map<JobExecutionStep.STATE, Integer> stepStates) {
		this.stepStates = stepStates;
		return this;
	}

	public int getPlannedCount() {
		return plannedCount;
	}

	public AddJobRunInfoRequest setPlannedCount(int plannedCount) {
		this.plannedCount = plannedCount;
		return this;
	}

}
