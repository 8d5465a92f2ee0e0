/*
 * Builds a stored, unique job alarm for a NIC added to a VM, keyed on the NIC. The constructor
 * parses the NIC vid into a type name and id and stores the id and the type's UUID as the
 * ParameterAware values. It attaches the job id and links the VM and NIC vids. The title and
 * description are built from a caller-supplied replica name and the VM name, with no job
 * descriptor. Fluent setters record afterwards whether the NIC was remapped and which existing
 * ComponentMapping applies.
 */
package com.company.product.services.ict.events;

import com.company.product.dto.Pair;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event is generated when NIC is added to the VM.
 */
@EventObject(uuid = "8A9E9ED33A505A6F013A507074990001",
        id = "ict16",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmNewNicAddedAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;
    private String nicVid;
    // false from construction until setRemapped changes it.
    private boolean remapped;
    // null until setExistingMapping is called.
    private ComponentMapping existingMapping;

    // The local named typeInfo is the parsed vid pair (type name, id), not a TypeInfo.
    public VmNewNicAddedAlarm(Job job, String nicVid, Identifiable vm, String replicaName) {
        this.remapped = false;
        Pair<String, Long> typeInfo = InventoryTypeService.fromVid(nicVid);
        this.nicVid = nicVid;
        this.objectId = typeInfo.getTwo();
        this.rParam = InventoryTypeService.getTypeInfoFromTypeName(typeInfo.getOne()).getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm), nicVid);
        // The title uses only replicaName and the description only the VM name, so neither text
        // carries the NIC itself.
        setL7Title("notification.ict16.title", replicaName);
        setL7Description("notification.ict16.text", vm.getName());
    }

    @Override
    public Long getLParam() {
        return this.objectId;
    }

    @Override
    public Long getRParam() {
        return this.rParam;
    }

    public String getNicVid() {
        return this.nicVid;
    }

    public boolean isRemapped() {
        return remapped;
    }

    // Returns this so it can be chained with setExistingMapping.
    public VmNewNicAddedAlarm setRemapped(boolean remapped) {
        this.remapped = remapped;
        return this;
    }

    public ComponentMapping getExistingMapping() {
        return existingMapping;
    }

    public VmNewNicAddedAlarm setExistingMapping(ComponentMapping existingMapping) {
        this.existingMapping = existingMapping;
        return this;
    }

}
