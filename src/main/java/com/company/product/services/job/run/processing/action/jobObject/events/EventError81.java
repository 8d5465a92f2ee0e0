/*
 * Builds the error81 job event for a source item, a transporter host and a vc object, choosing
 * between two description keys. It first checks whether the item is an assigned virtual machine,
 * then records the job id and relates the vids of the item, vc and host. The title uses the job
 * type name and the item name. The description uses the vc name, the descriptor host, and the
 * host's vid and name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "8A8380814F0CC378014F0CCEC45A0004",
        id = "error81",
        isTransient = false,
        supportedSeverities =
        {
                PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
        } )
public class EventError81 extends AbstractJobEvent
{
    public EventError81( Job job, Identifiable sourceItem, TransporterHost th, Identifiable vc,
            JobTypeDescriptor jobTypeDescriptor )
    {
        // True only when sourceItem is a VirtualMachine and MultiTenantUtils reports it as
        // assigned; for any other item type the && stops early, so the cast is never attempted.
        boolean isAssignItem = sourceItem instanceof VirtualMachine
                && MultiTenantUtils.isAssignedVirtualMachine( (VirtualMachine) sourceItem );
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( sourceItem ),
                InventoryTypeService.toVid( vc ),
                InventoryTypeService.toVid( th ) );
        setL7Title( "notification.error81.title", jobTypeDescriptor.getName(
                true ), sourceItem.getName() );
        // Both keys get the same four values in the same order; only the key changes with
        // isAssignItem.
        setL7Description( isAssignItem ? "notification.mt907.text" : "notification.error81.text", vc.getName(),
                jobTypeDescriptor.getHost(
                        false ),
                InventoryTypeService.toVid( th ),
                th.getName() );
    }
}
