/*
 * Carries the parameters for collecting the dates on which jobs ran between a start and a finish
 * time: an identifier string, the client's time zone, the two bounds, and lists of execution
 * states and job types to filter by. Each setter stores its argument and returns the same
 * instance, so a request is built by chaining calls such as new
 * CollectValidDatesRequest().setVid(v).setStart(s).setFinish(f). No field is checked or defaulted,
 * so any value left unset reads back as null.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Data transfer object for collecting run dates of jobs between start and finish time.
 * Data contains lists of job states and types.
 */
public class CollectValidDatesRequest {
    private String vid;
    private DateTimeZone clientZone;

    private DateTime start;
    private DateTime finish;

    private List<JobExecution.STATE> executionStates;
    private List<Job.TYPE> supportJobs;


    public String getVid() {
        return this.vid;
    }

    public CollectValidDatesRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public DateTime getStart() {
        return this.start;
    }

    public CollectValidDatesRequest setStart(DateTime start) {
        this.start = start;
        return this;
    }

    public DateTime getFinish() {
        return this.finish;
    }

    public CollectValidDatesRequest setFinish(DateTime finish) {
        this.finish = finish;
        return this;
    }

    public DateTimeZone getClientZone() {
        return this.clientZone;
    }

    public CollectValidDatesRequest setClientZone(DateTimeZone clientZone) {
        this.clientZone = clientZone;
        return this;
    }

    public List<JobExecution.STATE> getExecutionStates() {
        return this.executionStates;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through getExecutionStates.
     */
    public CollectValidDatesRequest setExecutionState(List<JobExecution.STATE> executionStates) {
        this.executionStates = executionStates;
        return this;
    }

    public List<Job.TYPE> getSupportJobs() {
        return this.supportJobs;
    }

    public CollectValidDatesRequest setSupportJobs(List<Job.TYPE> supportJobs) {
        this.supportJobs = supportJobs;
        return this;
    }
}
