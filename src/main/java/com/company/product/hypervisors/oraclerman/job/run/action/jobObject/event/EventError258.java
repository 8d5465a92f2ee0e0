/*
 * Defines a persistent job event for an Oracle RMAN database. It records the job id and the
 * database vid, and builds a localized title from the database name alone, with no activity or
 * action text. The description carries the failure reason passed to the constructor, wrapped by
 * getReason.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
		uuid = "2C90948G55013H22011H5HT4426R0110",
		id = "error258",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError258 extends AbstractJobEvent {
	public EventError258(Job job, OracleRmanDatabase database, String reason) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(database));
		setL7Title("notification.error258.title", database.getName());
		setL7Description("notification.error258.text", getReason(reason));
	}
}
