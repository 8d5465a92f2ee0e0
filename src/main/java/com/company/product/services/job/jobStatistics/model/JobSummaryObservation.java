/*
 * JPA entity for one aggregated job observation: a target time, speed, compressed and uncompressed
 * data transferred, duration, sample count, event count, and child JobDataCopyReport rows. As an
 * Identifiable it reports its id as its name. The copy constructor copies only the scalar values,
 * so the copy is a new unsaved row with no reports. The increment and add methods change the
 * counters in place and need them to be non-null first.
 */
package com.company.product.services.job.jobStatistics.model;

import com.company.product.services.core.model.Identifiable;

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
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity @Table(name = "JobSummaryObservation")
@Access(AccessType.FIELD) @Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class JobSummaryObservation implements Identifiable{
	/**
	 * Public static byte values 1 and 2 that are not final; nothing in this class reads them or
	 * combines them with the Integer events field.
	 */
	public static byte EVENT_FAILED = 1;
	public static byte EVENT_STOPPED = 2;   

	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	
	@Column(name = "Id")
	private Long id;
	@Column(name = "target")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime target;
	/**
	 * Every scalar column from here down is declared non-null, so all of them must be set before
	 * the entity is saved.
	 */
	@Basic @Column(name="Speed", nullable = false)
	private Long speed;
	@Basic @Column(name="dataTransferredUncompressed", nullable = false)
	private Long dataTransferredUncompressed;
	@Basic @Column(name="dataTransferred", nullable = false)
	private Long dataTransferred;
	@Basic @Column(name="duration", nullable = false)
	private Long duration;
	@Basic @Column(name="sampleCount", nullable = false)
	private Integer sampleCount;
	@Basic @Column(name="Events", nullable = false)
	private Integer events;
	
	/**
	 * This is the inverse side, mapped by JobDataCopyReport.jobSummaryObservation, so each report
	 * must point back here for the link to be stored. Cascade and orphan removal save and delete
	 * reports together with this observation. The Hibernate SQL ordering on reportTime makes the
	 * list load in ascending report time.
	 */
	@OneToMany(mappedBy = "jobSummaryObservation", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval=true)
	@OrderBy(clause = "reportTime")
	private List<JobDataCopyReport> jobDataCopyReports;

	public JobSummaryObservation() {
	}

	/**
	 * Leaves id null, so persisting the copy inserts a new row, and leaves jobDataCopyReports
	 * null. For example, copying an observation with sampleCount 3 and events 1 gives a fresh
	 * object with 3 and 1.
	 */
	public JobSummaryObservation(JobSummaryObservation jso) {
		target=jso.getTarget();
		speed=jso.getSpeed();
		dataTransferredUncompressed=jso.getDataTransferredUncompressed();
		dataTransferred=jso.getDataTransferred();
		sampleCount=jso.getSampleCount();
		events=jso.getEvents();
		duration=jso.getDuration();
	}

	public Long getDuration() {
		return duration;
	}

	public JobSummaryObservation setDuration(Long duration) {
		this.duration = duration;
		return this;
	}

	public Integer getSampleCount() {
		return sampleCount;
	}

	public JobSummaryObservation setSampleCount(Integer sampleCount) {
		this.sampleCount = sampleCount;
		return this;
	}
	
	public DateTime getTarget() {
		return target;
	}
	
	public JobSummaryObservation setTarget(DateTime target) {
		this.target = target;
		return this;
	}

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Uses String.valueOf on the boxed id, so an unsaved observation returns the four-character
	 * text "null" rather than null.
	 */
	@Override
	public String getName() {
		return String.valueOf(id);
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSpeed() {
		return speed;
	}
	
	public JobSummaryObservation setSpeed(Long speed) {
		this.speed = speed;
		return this;
	}
	
	public Long getDataTransferred() {
		return dataTransferred;
	}
	
	public JobSummaryObservation setDataTransferred(Long dataTransferred) {
		this.dataTransferred = dataTransferred;
		return this;
	}
	
	public Long getDataTransferredUncompressed() {
		return dataTransferredUncompressed;
	}
	
	public JobSummaryObservation setDataTransferredUncompressed(Long dataTransferredUncompressed) {
		this.dataTransferredUncompressed = dataTransferredUncompressed;
		return this;
	}
	
	public Integer getEvents() {
		return events;
	}
	
	public JobSummaryObservation setEvents(Integer events) {
		this.events = events;
		return this;
	}

	/**
	 * Unboxes sampleCount, so a no-arg instance whose count was never set throws
	 * NullPointerException; a count of 4 becomes 5.
	 */
	public JobSummaryObservation incSampleCount(){
		sampleCount++;
		return this;
	}

	/**
	 * Both the stored total and t must be non-null; a total of 1000 plus t of 250 leaves 1250.
	 */
	public JobSummaryObservation addDataTransferredUncompressed(Long t){
		dataTransferredUncompressed+=t;
		return this;
	}

	/**
	 * Works like addDataTransferredUncompressed, with the same non-null rule.
	 */
	public JobSummaryObservation addDataTransferred(Long t){
		dataTransferred+=t;
		return this;
	}

	public List<JobDataCopyReport> getJobDataCopyReports() {
		return jobDataCopyReports;
	}

	public JobSummaryObservation setJobDataCopyReports(List<JobDataCopyReport> jobDataCopyReports) {
		this.jobDataCopyReports = jobDataCopyReports;
		return this;
	}
}
