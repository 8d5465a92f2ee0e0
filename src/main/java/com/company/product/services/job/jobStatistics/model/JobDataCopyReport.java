/*
 * JPA entity for the JobDataCopyReport table: one timestamped snapshot of transferred data totals,
 * compressed and uncompressed, and average speed, tied to the JobSummaryObservation that owns it.
 * With field access, Hibernate reads and writes the fields directly rather than calling the
 * chained setters. Instances sit in the second-level cache under the read-write strategy.
 */
package com.company.product.services.job.jobStatistics.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity @Table(name = "JobDataCopyReport")
@Access(AccessType.FIELD) @Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class JobDataCopyReport {
	
	/**
	 * Filled by the database identity column on insert, so it stays null until the entity is
	 * persisted.
	 */
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Converted by the custom Hibernate type named here; unlike the other columns it is not
	 * declared non-null.
	 */
	@Column(name = "reportTime")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime reportTime;
	
	/**
	 * This and the next two columns are non-null, so all three must be set before flush or the
	 * insert fails.
	 */
	@Basic @Column(name="TotalTransferredDataUncompressed", nullable = false)
	private Long totalTransferredDataUncompressed;

	@Basic @Column(name="TotalTransferredData", nullable = false)
	private Long totalTransferredData;

	@Basic @Column(name="AverageSpeed", nullable = false)
	private Long averageSpeed;

	/**
	 * This is the owning side of the link: JobSummaryObservation maps its report list by this
	 * field, so the foreign key is written only from here; adding a report to that list without
	 * calling setJobSummaryObservation leaves the required column empty.
	 */
	@ManyToOne
	@JoinColumn(name = "JobSummaryObservationId", nullable = false)
	private JobSummaryObservation jobSummaryObservation;

	public Long getId() {
		return id;
	}

	public JobDataCopyReport setId(Long id) {
		this.id = id;
		return this;
	}

	public DateTime getReportTime() {
		return reportTime;
	}

	public JobDataCopyReport setReportTime(DateTime reportTime) {
		this.reportTime = reportTime;
		return this;
	}

	public Long getTotalTransferredDataUncompressed() {
		return totalTransferredDataUncompressed;
	}

	public JobDataCopyReport setTotalTransferredDataUncompressed(Long totalTransferredDataUncompressed) {
		this.totalTransferredDataUncompressed = totalTransferredDataUncompressed;
		return this;
	}

	public Long getTotalTransferredData() {
		return totalTransferredData;
	}

	public JobDataCopyReport setTotalTransferredData(Long totalTransferredData) {
		this.totalTransferredData = totalTransferredData;
		return this;
	}

	public Long getAverageSpeed() {
		return averageSpeed;
	}

	public JobDataCopyReport setAverageSpeed(Long averageSpeed) {
		this.averageSpeed = averageSpeed;
		return this;
	}

	public JobSummaryObservation getJobSummaryObservation() {
		return jobSummaryObservation;
	}

	public JobDataCopyReport setJobSummaryObservation(JobSummaryObservation jobSummaryObservation) {
		this.jobSummaryObservation = jobSummaryObservation;
		return this;
	}
}
