/*
 * Describes one created object: its hv type, the parent and the object each as a type plus an
 * identifier, an optional second pair of linked parent and object, and extra data such as object
 * info, an integration type string, a job and a name. Every setter returns this, so callers can
 * fill it in one chain, and no setter checks its argument. hasLinkedInfo is the only logic, and it
 * reads the four linked fields together.
 */
package com.company.product.services.util.volatiles.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

public class ReportObjectCreatedRequest {

    private CommonConstants.HvType hvType;

    /**
     * Parent and object are each addressed by a HasTypeId plus a string identifier; nothing here
     * requires both halves to be set.
     */
    private HasTypeId parentType;
    private String parentIdentifier;
    private HasTypeId objectType;
    private String objectIdentifier;

    /**
     * The linked pair mirrors the primary pair; it counts as present only when all four of these
     * fields are non-null, as checked by hasLinkedInfo.
     */
    private HasTypeId linkedParentType;
    private String linkedParentIdentifier;
    private HasTypeId linkedObjectType;
    private String linkedObjectIdentifier;

    private VolatileObjectInfo objectInfo;
    private String integrationObjectType;
    private Job job;
    private String objectName;
    /**
     * Defaults to false until setObsoleteImmediately(true) is called; as a primitive it can never
     * be null.
     */
    private boolean obsoleteImmediately = false;

    /**
     * Returns true only when all four linked fields are set. For example, a request with linked
     * object and parent identifiers but a null linkedParentType yields false, so partial linked
     * data is treated the same as none.
     */
    public boolean hasLinkedInfo() {
        return linkedObjectIdentifier != null && linkedObjectType != null &&
                linkedParentIdentifier != null && linkedParentType != null;
    }

    public HasTypeId getLinkedObjectType() {
        return linkedObjectType;
    }

    /**
     * Linked setters can be called in any order, because hasLinkedInfo looks only at the final
     * state; a later null passed to any of them turns it false again.
     */
    public ReportObjectCreatedRequest setLinkedObjectType(HasTypeId linkedObjectType) {
        this.linkedObjectType = linkedObjectType;
        return this;
    }

    public String getLinkedObjectIdentifier() {
        return linkedObjectIdentifier;
    }

    public ReportObjectCreatedRequest setLinkedObjectIdentifier(String linkedObjectIdentifier) {
        this.linkedObjectIdentifier = linkedObjectIdentifier;
        return this;
    }

    public String getObjectName() {
        return objectName;
    }

    public ReportObjectCreatedRequest setObjectName(String objectName) {
        this.objectName = objectName;
        return this;
    }

    public boolean isObsoleteImmediately() {
        return obsoleteImmediately;
    }

    public ReportObjectCreatedRequest setObsoleteImmediately(boolean obsoleteImmediately) {
        this.obsoleteImmediately = obsoleteImmediately;
        return this;
    }

    public String getIntegrationObjectType() {
        return integrationObjectType;
    }

    public ReportObjectCreatedRequest setIntegrationObjectType(String integrationObjectType) {
        this.integrationObjectType = integrationObjectType;
        return this;
    }

    public HasTypeId getParentType() {
        return parentType;
    }

    public ReportObjectCreatedRequest setParentType(HasTypeId parentType) {
        this.parentType = parentType;
        return this;
    }

    public String getParentIdentifier() {
        return parentIdentifier;
    }

    public ReportObjectCreatedRequest setParentIdentifier(String parentIdentifier) {
        this.parentIdentifier = parentIdentifier;
        return this;
    }

    public HasTypeId getObjectType() {
        return objectType;
    }

    public ReportObjectCreatedRequest setObjectType(HasTypeId objectType) {
        this.objectType = objectType;
        return this;
    }

    public String getObjectIdentifier() {
        return objectIdentifier;
    }

    public ReportObjectCreatedRequest setObjectIdentifier(String objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public ReportObjectCreatedRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public VolatileObjectInfo getObjectInfo() {
        return objectInfo;
    }

    public ReportObjectCreatedRequest setObjectInfo(VolatileObjectInfo objectInfo) {
        this.objectInfo = objectInfo;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public ReportObjectCreatedRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public HasTypeId getLinkedParentType() {
        return linkedParentType;
    }

    public ReportObjectCreatedRequest setLinkedParentType(HasTypeId linkedParentType) {
        this.linkedParentType = linkedParentType;
        return this;
    }

    public String getLinkedParentIdentifier() {
        return linkedParentIdentifier;
    }

    public ReportObjectCreatedRequest setLinkedParentIdentifier(String linkedParentIdentifier) {
        this.linkedParentIdentifier = linkedParentIdentifier;
        return this;
    }
}
