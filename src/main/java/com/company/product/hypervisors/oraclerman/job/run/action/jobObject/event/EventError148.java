/*
 * Defines a persistent job event that OracleRmanRecoveryDataCopy raises when restoring the control
 * file or recovering the database fails. The constructor links the event to the job id and the
 * database vid, builds a localized title from the activity descriptor's name and the database
 * name, and places the failure reason in the description.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * The event is not transient, and it can be raised with either error or warning severity.
 */
@EventObject(
		uuid = "2C90943455013442011H5HT4426R0001",
		id = "error148",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError148 extends AbstractJobEvent {
	public EventError148(Job job, OracleRmanDatabase database, JobTypeDescriptor descriptor, String reason) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(database));
		// The descriptor passed in is the one OracleRmanRecoveryDataCopy builds from its activity
		// and the job's hypervisor type.
		setL7Title("notification.error148.title", descriptor.getName(true), database.getName());
		setL7Description("notification.error148.text", getReason(reason));
	}
}
