/*
 * Snapshot of a job source taken when its step is created: vid, display name, id, hypervisor type,
 * and whether it is a child object. Only id is final, but no setters exist, so no field changes
 * after construction. CreateExecutionSteps sets the child flag when the source is a
 * ChildJobObject, and reads the hypervisor type from the backup object for backup vids.
 */
package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableVid;

public class SourceObjectInfo implements Identifiable, IdentifiableVid {
    private String vid;
    private String name;
    private final Long id;
    private CommonConstants.HvType hvType;
    private boolean isChild;

    public SourceObjectInfo(String vid, String name, Long id, CommonConstants.HvType hvType, boolean isChild) {
        this.vid = vid;
        this.name = name;
        this.id = id;
        this.hvType = hvType;
        this.isChild = isChild;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    @Override
    public String getVid() {
        return vid;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean getIsChild() {
        return isChild;
    }
}
