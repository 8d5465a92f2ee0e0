/*
 * Describes one removed object with the same addressing as ReportObjectCreatedRequest: hv type,
 * integration object type string, parent type and identifier, object type and identifier, and a
 * job. It has no linked pair, object info, name or obsolete flag. Setters return this for chaining
 * and store values unchecked, so any field left unset reads back as null.
 */
package com.company.product.services.util.volatiles.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.management.core.model.Job;

public class ReportObjectRemovedRequest {

    private CommonConstants.HvType hvType;
    private String integrationObjectType;
    /**
     * Parent and object are each a HasTypeId plus a string identifier; the two halves are
     * independent fields and may be set separately or left null.
     */
    private HasTypeId parentType;
    private String parentIdentifier;
    private HasTypeId objectType;
    private String objectIdentifier;

    /**
     * The job is held by the reference passed to setJob; this class does not inspect it.
     */
    private Job job;

    public String getIntegrationObjectType() {
        return integrationObjectType;
    }

    public ReportObjectRemovedRequest setIntegrationObjectType(String integrationObjectType) {
        this.integrationObjectType = integrationObjectType;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public ReportObjectRemovedRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public HasTypeId getParentType() {
        return parentType;
    }

    public ReportObjectRemovedRequest setParentType(HasTypeId parentType) {
        this.parentType = parentType;
        return this;
    }

    public String getParentIdentifier() {
        return parentIdentifier;
    }

    public ReportObjectRemovedRequest setParentIdentifier(String parentIdentifier) {
        this.parentIdentifier = parentIdentifier;
        return this;
    }

    public HasTypeId getObjectType() {
        return objectType;
    }

    public ReportObjectRemovedRequest setObjectType(HasTypeId objectType) {
        this.objectType = objectType;
        return this;
    }

    public String getObjectIdentifier() {
        return objectIdentifier;
    }

    public ReportObjectRemovedRequest setObjectIdentifier(String objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public ReportObjectRemovedRequest setJob(Job job) {
        this.job = job;
        return this;
    }
}
