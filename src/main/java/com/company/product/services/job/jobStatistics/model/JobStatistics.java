/*
 * JPA entity holding a job's running statistics: two ordered lists of JobSummaryObservation, one
 * daily and one per run, a run counter, an update time, and the last attempt and finish times kept
 * separately for scheduled and on-demand runs. Both lists cascade all operations with orphan
 * removal, so removing an observation from either list deletes its row. newEmpty is the starting
 * point because it sets runCount to 0, which incRunCount needs before it can unbox. The
 * boolean-routed setters pick which of each pair of time fields to write.
 */
package com.company.product.services.job.jobStatistics.model;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity @Table(name = "JobStatistics")
@Access(AccessType.FIELD) @Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class JobStatistics {
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Linked through the JobSummaryToDailyObservations join table, whose Id column refers to this
	 * statistics row; loaded lazily, so it must be read while the session is open, and ordered by
	 * ascending observation id.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch=FetchType.LAZY, orphanRemoval = true)
	@JoinTable(
			name = "JobSummaryToDailyObservations",
			joinColumns = @JoinColumn(name = "Id")
	)
	@OrderBy("id ASC")
	private List<JobSummaryObservation> dailyObservations;
	
	/**
	 * Same mapping as the daily list but through its own join table, so one observation row
	 * belongs to one list only.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch=FetchType.LAZY, orphanRemoval = true)
	@JoinTable(
			name = "JobSummaryToRunObservations",
			joinColumns = @JoinColumn(name = "Id")
	)
	@OrderBy("id ASC")
	private List<JobSummaryObservation> runObservations;
	
	/**
	 * Non-null in the table, so an instance made with the plain constructor must get a run count
	 * before it is saved.
	 */
	@Basic @Column(name="RunCount", nullable = false)
	private Integer runCount;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Column(name = "lastDemandRunFinish")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime lastDemandRunFinish;

	@Column(name = "lastScheduledRunFinish")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime lastScheduledRunFinish;

	@Column(name = "lastDemandRunAttempt")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime lastDemandRunAttempt;

	@Column(name = "lastScheduledRunAttempt")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime lastScheduledRunAttempt;

	public static JobStatistics newEmpty(){
		return new JobStatistics().setRunCount(0);
	}

	public DateTime getLastDemandRunFinish() {
		return lastDemandRunFinish;
	}

	public DateTime getLastScheduledRunFinish() {
		return lastScheduledRunFinish;
	}

	public DateTime getLastDemandRunAttempt() {
		return lastDemandRunAttempt;
	}

	public DateTime getLastScheduledRunAttempt() {
		return lastScheduledRunAttempt;
	}

	/**
	 * The flag chooses the field: setLastRunAttempt(t, true) writes only lastScheduledRunAttempt,
	 * while setLastRunAttempt(t, false) writes only lastDemandRunAttempt; the other field keeps
	 * its value.
	 */
	public JobStatistics setLastRunAttempt(DateTime lastRunAttempt, boolean isScheduled) {
		if (isScheduled) {
			this.lastScheduledRunAttempt = lastRunAttempt;
		} else {
			this.lastDemandRunAttempt = lastRunAttempt;
		}
		return this;
	}

	/**
	 * Routes the time the same way as setLastRunAttempt, to the scheduled or the on-demand finish
	 * field.
	 */
	public JobStatistics setLastRunFinish(DateTime lastRunFinish, boolean isScheduled) {
		if (isScheduled) {
			this.lastScheduledRunFinish = lastRunFinish;
		} else {
			this.lastDemandRunFinish = lastRunFinish;
		}
		return this;
	}

	public List<JobSummaryObservation> getDailyObservations() {
		return dailyObservations;
	}
	
	public void setDailyObservations(List<JobSummaryObservation> dailyObservations) {
		this.dailyObservations = dailyObservations;
	}
	
	public List<JobSummaryObservation> getRunObservations() {
		return runObservations;
	}
	
	public void setRunObservations(List<JobSummaryObservation> runObservations) {
		this.runObservations = runObservations;
	}
	
	public Long getId() {
		return id;
	}

	public Integer getRunCount() {
		return runCount;
	}
	
	public JobStatistics setRunCount(Integer runCount) {
		this.runCount = runCount;
		return this;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public DateTime getUpdated() {
		return updated;
	}
	
	public JobStatistics setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}
	
	/**
	 * Unboxes runCount, so it throws NullPointerException when the count was never set; after
	 * newEmpty, two calls take it from 0 to 2.
	 */
	public JobStatistics incRunCount() {
		this.runCount += 1; 
		return this;
	}
	
}
