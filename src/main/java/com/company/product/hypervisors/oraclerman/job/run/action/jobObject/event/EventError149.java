/*
 * Defines a persistent job event tied to one job and one Oracle RMAN database, with a localized
 * title and a description that carries a failure reason. Unlike error148, the action named in the
 * title is not passed in by the caller. It is always the text looked up for the backup key, so
 * every instance names the same action.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
		uuid = "2C90943455013442011H5HT4426R0019",
		id = "error149",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError149 extends AbstractJobEvent {
	public EventError149(Job job, OracleRmanDatabase database, String reason) {
		// The action text is resolved with Lang.get when the event is constructed, before it is
		// used in the title arguments.
		String action = Lang.get("notification.error149.backup");
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(database));
		setL7Title("notification.error149.title", action, database.getName());
		setL7Description("notification.error149.text", getReason(reason));
	}
}
