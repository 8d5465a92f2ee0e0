/*
 * Builds a stored, unique job alarm for a disk added to a VM that could not be matched to any of
 * the job's source disks. The constructor parses the disk vid into a type name and id, stores the
 * id as the left parameter and the type's UUID as the right one, and attaches the job id. Only the
 * VM vid is linked, not the disk vid. It sets ict19 texts from the descriptor's source-disk and
 * source-object wording. The disk vid stays reachable through getDiskVid, and getSourceDiskId
 * repeats the left parameter.
 */
package com.company.product.services.ict.events;

import com.company.product.dto.Pair;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event is generated when disk is added to VM but cannot be mapped to any of the job source disks.
 */
@EventObject(uuid = "8A9E9ED33A505A6F013A505A6F4F0012",
        id = "ict19",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmNewDiskNotAddedAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;
    private String diskVid;

    // job, vm and descriptor are dereferenced, and diskVid must be a string fromVid can split into
    // a type name and an id.
    public VmNewDiskNotAddedAlarm(Job job, String diskVid, Identifiable vm, JobTypeDescriptor descriptor) {
        Pair<String, Long> diskInfo = InventoryTypeService.fromVid(diskVid);
        this.diskVid = diskVid;
        this.objectId = diskInfo.getTwo();
        this.rParam = InventoryTypeService.getTypeInfoFromTypeName(diskInfo.getOne()).getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        // Unlike VmNewDiskAddedAlarm, this links only the VM vid, so the disk is identified only
        // through the parameters and getDiskVid.
        setRelatedVids(InventoryTypeService.toVid(vm));
        setL7Title("notification.ict19.title", descriptor.getSourceDisk(false), vm.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.ict19.text", descriptor.getSourceDisk(false));
    }

    public String getDiskVid() {
        return this.diskVid;
    }

    @Override
    public Long getLParam() {
        return this.objectId;
    }

    @Override
    public Long getRParam() {
        return this.rParam;
    }

    // Same value as getLParam.
    public Long getSourceDiskId() {
        return this.objectId;
    }

}
