/*
 * Reports that repair of a backup object finished successfully. It names the object and the time
 * spent, and ties the event to the repository through lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

/**
 * Local Backup Object has been successfully repaired.
 */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A3025H1470002",
		id = "bo.repair.success",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupObjectRepairSuccessEvent extends AbstractRepositoryEvent {

	// Uses the repair.finished message keys. secondsSpent is shown through
	// RenderingUtils.prettySeconds. br and backupObject are both dereferenced, so a null for
	// either throws NullPointerException.
	public BackupObjectRepairSuccessEvent(BackupRepository br, BackupObject backupObject, int secondsSpent) {
		setL7Title("event.bo.repair.finished.title");
		setL7Description("event.bo.repair.finished.text", backupObject.getName(), RenderingUtils.prettySeconds(secondsSpent));
		// The repository id, not the object id, becomes lParam, pairing it with the inherited
		// backup-repository rParam.
		this.lParam = br.getId();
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
