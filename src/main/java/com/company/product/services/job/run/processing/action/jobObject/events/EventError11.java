/*
 * Builds the error11 job event, which links a source item and a transporter host to a job. Its
 * description key depends on two checks. First, a source VM that MultiTenantUtils reports as
 * assigned switches to the mt902 keys. Second, the type of an optional fourth object picks the
 * text1 or text2 variant. A second constructor without that fourth object skips both checks.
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

@EventObject(id="error11", uuid="8A8380814F0CC378014F0CCC418B0003", supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}, isTransient=false)
public class EventError11 extends AbstractJobEvent {
    // The job, source item, transporter and descriptor are dereferenced, and
    // hostOrOtherTransporter has its getName called in both branches.
    public EventError11(final Job job, final Identifiable sourceItem, final TransporterHost transporter, final Identifiable hostOrOtherTransporter, JobTypeDescriptor descriptor) {
        super();

        // The && short-circuits, so the cast and the tenant check run only for a VirtualMachine.
        // Any other Identifiable, or null, yields false.
        final boolean isAssignItem = (sourceItem instanceof VirtualMachine) && MultiTenantUtils.isAssignedVirtualMachine((VirtualMachine) sourceItem);
        // For example, an assigned VM with a non-transporter fourth object gets
        // notification.mt902.text1, and an unassigned VM in the same case gets
        // notification.error11.text1.
        final String text1 = isAssignItem ? "notification.mt902.text1" : "notification.error11.text1";
        final String text2 = isAssignItem ? "notification.mt902.text2" : "notification.error11.text2";
        
        this.setJobInfo(EventJobInfo.create(job.getId()));
        // Unlike error10, this event also links hostOrOtherTransporter as a third related vid.
        this.setRelatedVids(InventoryTypeService.toVid(sourceItem),  InventoryTypeService.toVid(transporter), InventoryTypeService.toVid(hostOrOtherTransporter));
        this.setL7Title("notification.error11.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));

        // A TransporterHost selects the text2 key with both transporters as vid-name pairs.
        // Anything else selects text1, with the other object's name and the descriptor's host
        // word.
        if(hostOrOtherTransporter instanceof TransporterHost) {
            this.setL7Description(text2, InventoryTypeService.toVid(transporter), transporter.getName(), InventoryTypeService.toVid(hostOrOtherTransporter), hostOrOtherTransporter.getName());
        } else {
            this.setL7Description(text1, InventoryTypeService.toVid(transporter), transporter.getName(), hostOrOtherTransporter.getName(), descriptor.getHost(false));
        }
    }
    
    // This variant always uses the error11 text1 key, whatever the source item is, because it has
    // no fourth object and no multi-tenant check.
    public EventError11(final Job job, final Identifiable sourceItem, final TransporterHost transporter, JobTypeDescriptor descriptor) {
        super();

        final String text1 = "notification.error11.text1";
        
        this.setJobInfo(EventJobInfo.create(job.getId()));
        // Only the source item and the transporter are linked.
        this.setRelatedVids(InventoryTypeService.toVid(sourceItem),  InventoryTypeService.toVid(transporter));
        this.setL7Title("notification.error11.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));

        // Where the longer constructor passes the other object's name and the host word, this one
        // passes the source item's name and the source-object word.
        this.setL7Description(text1, InventoryTypeService.toVid(transporter), transporter.getName(), sourceItem.getName(), descriptor.getSourceObject(false));
    }
}
