/*
 * Carries the context of one job event about a single source object: the job, its execution, the
 * hypervisor type, the source and target transporters, the activity, a target name and an optional
 * restriction. The constructors set every field once and never change it afterwards. Most getters
 * return a stored reference as it is. The vid, current-name, resolved-name, storage and LU getters
 * read from sourceObject each time they are called, so they reflect that object's state at the
 * moment of the call, not at construction.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class JobEventParameters implements EventParameters {

    protected final Job job;
    protected final JobExecution jobExecution;
    protected final com.company.product.services.job.management.core.model.SourceObject sourceObject;
    protected final CommonConstants.HvType hvType;
    protected final TransporterHost sourceTransporter;
    protected final TransporterHost targetTransporter;
    protected final EventConstants.ACTIVITY activity;
    protected final String targetName;
    protected final JobEventRestriction jobEventRestriction;

    /**
     * Same as the full constructor but with no event restriction, so getJobEventRestriction
     * returns null.
     */
    public JobEventParameters(Job job, JobExecution jobExecution, CommonConstants.HvType hvType,
                              com.company.product.services.job.management.core.model.SourceObject sourceObject, TransporterHost sourceTransporter, TransporterHost targetTransporter,
                              EventConstants.ACTIVITY activity, String targetName) {
        this(job, jobExecution, hvType, sourceObject, sourceTransporter, targetTransporter, activity, targetName, null);
    }

    /**
     * Stores every argument as given, with no null checks and no copying. A null sourceObject is
     * accepted here, but it makes the delegating getters below throw NullPointerException later.
     */
    public JobEventParameters(Job job, JobExecution jobExecution, CommonConstants.HvType hvType,
                              com.company.product.services.job.management.core.model.SourceObject sourceObject, TransporterHost sourceTransporter, TransporterHost targetTransporter,
                              EventConstants.ACTIVITY activity, String targetName, JobEventRestriction jobEventRestriction) {
        this.job = job;
        this.jobExecution = jobExecution;
        this.hvType = hvType;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.activity = activity;
        this.targetName = targetName;
        this.jobEventRestriction = jobEventRestriction;

    }

    @Override
    public EventConstants.ACTIVITY getJobActivity() {
        return activity;
    }

    @Override
    public TransporterHost getSourceTransporter() {
        return sourceTransporter;
    }

    @Override
    public TransporterHost getTargetTransporter() {
        return targetTransporter;
    }

    @Override
    public Job getJob() {
        return job;
    }

    @Override
    public com.company.product.services.job.management.core.model.SourceObject getSourceObject() {
        return sourceObject;
    }

    @Override
    public JobExecution getJobExecution() {
        return jobExecution;
    }

    /**
     * Reads through sourceObject rather than a stored value, so it needs sourceObject to be
     * non-null; the same applies to every getter that calls sourceObject.
     */
    @Override
    public String getSourceVid() {
        return sourceObject.getSourceVid();
    }

    @Override
    public String getTargetVid() {
        return sourceObject.getTargetVid();
    }

    @Override
    public String getTargetCurrentName() {
        return sourceObject.getTargetCurrentName();
    }

    /**
     * Returns the name passed to the constructor. This can differ from getResolvedTargetName,
     * which reads the target name currently held on sourceObject.
     */
    @Override
    public String getTargetName() {
        return targetName;
    }

    @Override
    public String getResolvedTargetName() {
        return sourceObject.getTargetName();
    }

    @Override
    public String getTargetStorageVid() {
        return sourceObject.getTargetStorageVid();
    }

    @Override
    public String getTargetLuVid() {
        return sourceObject.getTargetLuVid();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    @Override
    public JobEventRestriction getJobEventRestriction() {
        return jobEventRestriction;
    }

    /**
     * Prints the job name, source vid and transporter names instead of whole objects, and shows
     * null for a missing one instead of throwing. The hvType, jobExecution and target-side vids
     * are not included.
     */
    @Override
    public String toString() {
        return "JobEventParameters{" +
                "job=" + (job == null ? null : job.getName()) +
                ", SourceObject=" + (sourceObject == null ? null : sourceObject.getSourceVid()) +
                ", sourceTransporter=" + (sourceTransporter == null ? null : sourceTransporter.getName()) +
                ", targetTransporter=" + (targetTransporter == null ? null : targetTransporter.getName()) +
                ", activity=" + activity +
                ", targetName=" + targetName +
                ", jobEventRestriction=" + jobEventRestriction +
                '}';
    }
}
