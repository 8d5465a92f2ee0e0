package com.company.product.services.ict.events;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * The Class SourceItemNotAvailableRunAlarm will be emitted every time a source item is not available during run
 */
@EventObject(uuid = "8A9E9ED63A600413013A600413C60000", id = "ict2", isTransient = false, unique = true,
		supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class SourceItemNotAvailableRunAlarm extends AbstractJobEvent implements ParameterAware {

	/** the parameter containing the simple id of the source item for resolving correlations */
	private Long lParam;

	/** the parameter containing the type info of this source object for resolving correlations */
	private Long rParam;

	/**
	 * standard constructor with default values
	 */
	public SourceItemNotAvailableRunAlarm(Job job, Identifiable sourceItem, Hierarchical.CONDITION condition, JobTypeDescriptor describe) {
		// lParam holds the source item id and rParam its type uuid; a null sourceItem or job fails
		// in this constructor.
		TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
		this.lParam = sourceItem.getId();
		this.rParam = sourceItemType.getTypeUuid();
		this.setJobInfo(EventJobInfo.create(job.getId()));
		this.setRelatedVids(InventoryTypeService.toVid(sourceItem));
		// The caller passes the condition in; it is turned into text once and not stored.
		String conditionString = EventRenderingUtils.getConditionTitle(condition);
		// Title arguments are the descriptor name, the item name and the source object. The
		// description uses the item name, the source object, then the condition text last.
		this.setL7Title("notification.ict2.title", describe.getName(true), sourceItem.getName(), describe.getSourceObject(false));
		this.setL7Description("notification.ict2.text", sourceItem.getName(), describe.getSourceObject(false), conditionString);
	}

	@Override
	public Long getLParam() {
		return this.lParam;
	}

	@Override
	public Long getRParam() {
		return this.rParam;
	}
}
