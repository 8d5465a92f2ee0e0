/*
 * Builds the ict22 job event that reports a replica moving from one container to another. It
 * relates the source and both containers by VID and picks one of two title keys for the source.
 * The description carries the replica name plus each container's name and human display name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "E9E2A580358811E9B56E0800200C9A66", id = "ict22", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventIct22 extends AbstractJobEvent {

	public EventIct22(Job job, Identifiable source, String replicaName, Identifiable oldContainer, Identifiable newContainer) {
		// This value is computed once to choose the title key, and setRelatedVids below calls
		// toVid(source) again.
		String sourceVid = InventoryTypeService.toVid(source);
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(oldContainer), InventoryTypeService.toVid(newContainer));
		// When isBackup returns false for sourceVid the key is notification.ict22.title, otherwise
		// notification.ict22.title2. Both take only the source name.
		setL7Title(!InventoryTypeService.isBackup(sourceVid) ? "notification.ict22.title" : "notification.ict22.title2", source.getName());
		setL7Description("notification.ict22.text", replicaName, oldContainer.getName(), InventoryTypeService.getHumanDisplayName(oldContainer),
			newContainer.getName(), InventoryTypeService.getHumanDisplayName(newContainer));
	}

}
