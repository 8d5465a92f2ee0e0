/*
 * Reports that repair of a backup object in a repository failed. It names the object and the time
 * spent, and ties the event to the repository through lParam with the inherited rParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

/**
 * Local Backup Object repair has failed.
 */
@EventObject(uuid = "8A9E9EB53A3021E1013A3025H1470003",
		id = "bo.repair.failed",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupObjectRepairFailedEvent extends AbstractRepositoryEvent {

	// secondsSpent is formatted for display by RenderingUtils.prettySeconds. Both br and
	// backupObject are dereferenced, so a null for either throws NullPointerException. lParam
	// takes the repository id, not the object id.
	public BackupObjectRepairFailedEvent(BackupRepository br, BackupObject backupObject, int secondsSpent) {
		setL7Title("event.bo.repair.failed.title");
		setL7Description("event.bo.repair.failed.text", backupObject.getName(), RenderingUtils.prettySeconds(secondsSpent));
		this.lParam = br.getId();
	}

	// These overrides return the same fields as the base class getters.
	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}
}
