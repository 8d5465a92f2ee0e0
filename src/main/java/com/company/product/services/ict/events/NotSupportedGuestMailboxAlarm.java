/*
 * Builds a persistent job event for a source item reported as an unsupported guest mailbox,
 * storing the item's id and type UUID as the correlation pair. The title carries the item's name,
 * while the description key takes no arguments.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "7EF824B0-941F11EAAB120800200C9A66", id = "ict46", isTransient = false, unique = true,
		supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class NotSupportedGuestMailboxAlarm extends AbstractJobEvent implements ParameterAware {
	/** the object id for resolving correlations */
	private Long lParam;

	/** the parameter containing the type info of this source object for resolving correlations */
	private Long rParam;

	public NotSupportedGuestMailboxAlarm(Job job, Identifiable sourceItem, JobTypeDescriptor descriptor) {
		// Id and type UUID both come from the source item, so two alarms for the same item carry
		// the same lParam and rParam values.
		TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
		this.lParam = sourceItem.getId();
		this.rParam = sourceItemType.getTypeUuid();

		this.setJobInfo(EventJobInfo.create(job.getId()));
		// Only the source item's vid is related; the job is linked separately through its id in
		// the job info.
		this.setRelatedVids(InventoryTypeService.toVid(sourceItem));

		this.setL7Title("notification.ict46.title", sourceItem.getName());
		// No arguments are passed, so the description text is the same for every item.
		this.setL7Description("notification.ict46.text");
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
