/*
 * Builds the joex128 tape job event for a backup object and the tape cartridge involved. It
 * relates both by VID and titles the event with the backup object's name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.tape.event.AbstractTapeJobEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(uuid = "8A9E9EEE3F8FC838513F4FD37AB41803", id = "joex128", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex128 extends AbstractTapeJobEvent {

	// No setJobInfo call is made here; the job is passed to the AbstractTapeJobEvent constructor
	// instead.
	public EventJoex128(Job job, BackupObject backupObject, TapeCartridge tapeCartridge) {
		super(job);
		setRelatedVids(InventoryTypeService.toVid(backupObject), InventoryTypeService.toVid(tapeCartridge));
		setL7Title("notification.joex128.title", backupObject.getName());
		// The cartridge goes through CommonUtils.getNoneOnEmptyName rather than getName, and the
		// job appears as its VID followed by its name.
		setL7Description("notification.joex128.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), InventoryTypeService.toVid(job),
			job.getName());
	}
}
