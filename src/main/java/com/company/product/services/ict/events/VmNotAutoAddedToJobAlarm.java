/*
 * Builds a stored, unique job alarm for a VM that could not be added to a job's protection scope.
 * The constructor resolves the VM's inventory type once and reuses it for the right parameter and
 * for both texts. It stores the VM id, attaches the job id and links only the VM vid. Title and
 * description both receive the VM name and VM type display name under separate ict5 keys. No
 * descriptor is involved, so the texts depend only on the VM.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event is generated when VM fails to be added to the job protection scope.
 */
@EventObject(uuid = "8A9E9ED63A645DC9013A6600A72C0004", id = "ict5", isTransient = false, unique = true, supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class VmNotAutoAddedToJobAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // Both arguments are dereferenced, so neither may be null.
    public VmNotAutoAddedToJobAlarm(Job job, Identifiable vm) {
        final TypeInfo vmType = InventoryTypeService.getTypeInfoFromInstance(vm);

        this.objectId = vm.getId();
        this.rParam = vmType.getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));

        // The title and the description get identical arguments, and only their message keys
        // differ.
        setL7Title("notification.ict5.title", vm.getName(), vmType.getDisplayName());
        setL7Description("notification.ict5.text", vm.getName(), vmType.getDisplayName());
    }

    /**
     * Overriding the {@link com.company.product.services.event.core.interfaces.ParameterAware#getLParam()} method for associating this event to VM.
     */
    @Override
    public Long getLParam() {
        return objectId;
    }

    /**
     * Overriding the {@link com.company.product.services.event.core.interfaces.ParameterAware#getRParam()} method for associating this event to the VM type.
     */
    @Override
    public Long getRParam() {
        return rParam;
    }

}
