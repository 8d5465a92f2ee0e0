/*
 * Gathers the values used to create savepoint metadata for a source object: the job identifier and
 * name, expiry and copy dates, whether job retention applies, and a protection policy. The
 * constructor requires the source object. Every other field is optional and is set through a
 * setter that returns this for chaining.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.model.Savepoint;

import org.joda.time.DateTime;

public class CreateSavepointMetadataRequest {
    private Identifiable sourceObject;
    private String jobUuid;
    private String jobName;
    /**
     * Both dates start as null and are filled only by their setters, and this class does not
     * enforce any order between them.
     */
    private DateTime expired;
    private DateTime copied;
    /**
     * This is a boxed Boolean, so it has three possible states: true, false, or null when the
     * caller never set it.
     */
    private Boolean useJobRetention;
    private Savepoint.PROTECTED_POLICY protectedPolicy;

    /**
     * The constructor stores the source object without a null check, and setSourceObject can
     * replace it later.
     */
    public CreateSavepointMetadataRequest(Identifiable sourceObject) {
        this.sourceObject = sourceObject;
    }

    public Identifiable getSourceObject() {
        return sourceObject;
    }

    public CreateSavepointMetadataRequest setSourceObject(Identifiable sourceObject) {
        this.sourceObject = sourceObject;
        return this;
    }

    public String getJobUuid() {
        return jobUuid;
    }

    public CreateSavepointMetadataRequest setJobUuid(String jobUuid) {
        this.jobUuid = jobUuid;
        return this;
    }

    public String getJobName() {
        return jobName;
    }

    public CreateSavepointMetadataRequest setJobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public DateTime getExpired() {
        return expired;
    }

    public CreateSavepointMetadataRequest setExpired(DateTime expired) {
        this.expired = expired;
        return this;
    }

    public DateTime getCopied() {
        return copied;
    }

    public CreateSavepointMetadataRequest setCopied(DateTime copied) {
        this.copied = copied;
        return this;
    }

    public Boolean getUseJobRetention() {
        return useJobRetention;
    }

    public CreateSavepointMetadataRequest setUseJobRetention(Boolean useJobRetention) {
        this.useJobRetention = useJobRetention;
        return this;
    }

    public Savepoint.PROTECTED_POLICY getProtectedPolicy() {
        return protectedPolicy;
    }

    public CreateSavepointMetadataRequest setProtectedPolicy(Savepoint.PROTECTED_POLICY protectedPolicy) {
        this.protectedPolicy = protectedPolicy;
        return this;
    }
}
