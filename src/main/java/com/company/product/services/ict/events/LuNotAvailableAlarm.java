/*
 * Raises a persistent, unique-flagged job event when an inventory item is in an unavailable
 * condition, keyed for correlation by the item's id and type UUID. The constructor looks up the
 * item's type info once and reuses it for the correlation UUID, the title and the description. The
 * condition is turned into display text through EventRenderingUtils before it is placed in the
 * title.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * The Class LuNotAvailableAlarm will be emitted when an item is not available
 */
@EventObject(uuid = "8A9E9EB53A45990A013A45BEFE770001", id = "ict3", isTransient = false, unique = true,
		supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class LuNotAvailableAlarm extends AbstractJobEvent implements ParameterAware {

	/** the object id for resolving correlations */
	private Long objectId;

	/** the parameter containing the type info of this source object for resolving correlations */
	private Long rParam;

	/**
	 * standard constructor with default values
	 */
	public LuNotAvailableAlarm(Job job, Identifiable item, Hierarchical.CONDITION condition) {
		// This single TypeInfo lookup feeds rParam and the display name, which is used twice
		// below.
		TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(item);
		this.objectId = item.getId();
		this.rParam = typeInfo.getTypeUuid();
		this.setJobInfo(EventJobInfo.create(job.getId()));

		this.setRelatedVids(InventoryTypeService.toVid(item));
		// The condition appears only in the title; the description gets just the type display
		// name.
		String conditionString = EventRenderingUtils.getConditionTitle(condition);
		this.setL7Title("notification.ict3.title", item.getName(), typeInfo.getDisplayName(), conditionString);
		this.setL7Description("notification.ict3.text", typeInfo.getDisplayName());
	}

	// Returns the item id captured at construction; getRParam pairs it with the item's type UUID.
	@Override
	public Long getLParam() {
		return this.objectId;
	}

	@Override
	public Long getRParam() {
		return this.rParam;
	}
}
