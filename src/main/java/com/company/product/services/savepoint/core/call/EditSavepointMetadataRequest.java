/*
 * Gathers the values used to edit the metadata of an existing savepoint: the savepoint itself, an
 * optional source object, the job identifier and name, expiry and copy dates, a job-retention flag
 * and a protection policy. The savepoint comes through the constructor. All other fields are
 * optional and are filled by setters that return this, so calls can be chained.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.model.Savepoint;

import org.joda.time.DateTime;

public class EditSavepointMetadataRequest {
    private Identifiable sourceObject;
    private Savepoint savepoint;
    private String jobUuid;
    private String jobName;
    private DateTime expired;
    private DateTime copied;
    /**
     * This is a boxed Boolean, so it can be null as well as true or false, and unboxing an unset
     * value throws NullPointerException.
     */
    private Boolean useJobRetention;
    private Savepoint.PROTECTED_POLICY protectedPolicy;

    /**
     * Unlike the create request, this constructor requires the savepoint rather than the source
     * object, which starts as null here.
     */
    public EditSavepointMetadataRequest(Savepoint savepoint) {
        this.savepoint = savepoint;
    }

    public Identifiable getSourceObject() {
        return sourceObject;
    }

    public EditSavepointMetadataRequest setSourceObject(Identifiable sourceObject) {
        this.sourceObject = sourceObject;
        return this;
    }

    public Savepoint getSavepoint() {
        return savepoint;
    }

    /**
     * Replaces the savepoint given at construction, with no null check.
     */
    public EditSavepointMetadataRequest setSavepoint(Savepoint savepoint) {
        this.savepoint = savepoint;
        return this;
    }

    public String getJobUuid() {
        return jobUuid;
    }

    public EditSavepointMetadataRequest setJobUuid(String jobUuid) {
        this.jobUuid = jobUuid;
        return this;
    }

    public String getJobName() {
        return jobName;
    }

    public EditSavepointMetadataRequest setJobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public DateTime getExpired() {
        return expired;
    }

    public EditSavepointMetadataRequest setExpired(DateTime expired) {
        this.expired = expired;
        return this;
    }

    public DateTime getCopied() {
        return copied;
    }

    public EditSavepointMetadataRequest setCopied(DateTime copied) {
        this.copied = copied;
        return this;
    }

    public Boolean getUseJobRetention() {
        return useJobRetention;
    }

    public EditSavepointMetadataRequest setUseJobRetention(Boolean useJobRetention) {
        this.useJobRetention = useJobRetention;
        return this;
    }

    public Savepoint.PROTECTED_POLICY getProtectedPolicy() {
        return protectedPolicy;
    }

    public EditSavepointMetadataRequest setProtectedPolicy(Savepoint.PROTECTED_POLICY protectedPolicy) {
        this.protectedPolicy = protectedPolicy;
        return this;
    }
}
