/*
 * Builds a non-transient job event about a virtual machine used for replication, linked to the job
 * by id. It is also linked to two inventory items by vid. The constructor derives every value from
 * the VM and stores the VM's id and type uuid. The ParameterAware getters then return these as the
 * left and right parameters.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "C0A70FEEFEBF22EDBE560242AC120004", id = "error.rtr23", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr23 extends AbstractJobEvent implements ParameterAware {

    private Long rParam;
    // Id of the replication VM, returned as the left parameter.
    private Long objectId;

    public EventRtr23(Job job, VirtualMachine replicationVm, Identifiable sourceItem) {
        // Type info comes from the VM, not from sourceItem, so the right parameter always
        // describes the VM.
        final TypeInfo typeInfo = InventoryTypeService.getTypeInfo(replicationVm);
        objectId = replicationVm.getId();
        rParam = typeInfo.getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        // The VM vid is passed first and the source item vid second; the source item is used only
        // for this link.
        setRelatedVids(InventoryTypeService.toVid(replicationVm), InventoryTypeService.toVid(sourceItem));
        // The condition comes from the VM itself rather than from a caller argument, and its title
        // fills the description's second placeholder.
        String msg = EventRenderingUtils.getConditionTitle(replicationVm.getCondition());
        setL7Title("vmware.event.real.time.replication.rtr23.title", replicationVm.getName());
        setL7Description("vmware.event.real.time.replication.rtr23.text", replicationVm.getName(), msg);
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
