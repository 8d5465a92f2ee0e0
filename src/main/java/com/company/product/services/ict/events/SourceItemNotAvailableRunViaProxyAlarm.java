/*
 * Builds a persistent, unique job alarm for a source item that a job reaches through a transporter
 * proxy host. The constructor reads the item's id and inventory type UUID into two long parameters
 * and ties the event to the job id and the item's vid. It then sets a localized title and
 * description from message keys plus arguments. The two getters only hand back what the
 * constructor stored, so the values are fixed once the object is built.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * Marked unique and not transient, and it accepts the four listed severities.
 */
@EventObject(uuid = "B7D28382CEED11EDAFA10242AC120002", id = "ictnovpn2", isTransient = false, unique = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class SourceItemNotAvailableRunViaProxyAlarm extends AbstractJobEvent implements ParameterAware {
    // Id of the source item, returned by getLParam.
    private Long lParam;
    // Type UUID of the source item, taken from its TypeInfo and returned by getRParam.
    private Long rParam;

    // No argument is checked, and each one is dereferenced, so a null job, item or descriptor
    // makes construction throw.
    public SourceItemNotAvailableRunViaProxyAlarm(Job job, Identifiable sourceItem, String transporterProxyHost, JobTypeDescriptor descriptor) {
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        this.lParam = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();

        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(sourceItem));

        this.setL7Title("notification.novpn2.title", descriptor.getName(true), sourceItem.getName());
        // The reason goes in as text already resolved by Lang.get, while the title and description
        // are given as keys with arguments; the proxy host string is passed through as given.
        this.setL7Description("notification.novpn2.text", transporterProxyHost, Lang.get("notification.error119.text.reason"));
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
