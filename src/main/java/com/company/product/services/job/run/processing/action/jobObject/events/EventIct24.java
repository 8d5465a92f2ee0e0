/*
 * Builds the ict24 job event for a source object, mentioning its target VM and two datastore
 * names. It relates only the source VID and chooses the title key from whether that VID is a
 * backup. The three strings go to the description unchanged.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F0CC378014F0D03A76B000D", id = "ict24", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventIct24 extends AbstractJobEvent {

	public EventIct24(Job job, Identifiable source, String targetVmName, String datastore1Name, String datastore2Name) {
		String sourceVid = InventoryTypeService.toVid(source);
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(source));
		// If isBackup returns false the key is notification.ict24.title, and if it returns true
		// the key is notification.ict24.title2.
		setL7Title(!InventoryTypeService.isBackup(sourceVid) ? "notification.ict24.title" : "notification.ict24.title2", source.getName());
		setL7Description("notification.ict24.text", targetVmName, datastore1Name, datastore2Name);
	}

}
