/*
 * Announces that repair of a backup object has started. It names the object in the description and
 * ties the event to the repository id through lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Local Backup Object repair has started.
 */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A3025H1470001",
		id = "bo.repair",
		isTransient = false, 
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class BackupObjectRepairStartedEvent extends AbstractRepositoryEvent {

	// Takes no duration, unlike the failed and success repair events. Both arguments are
	// dereferenced, so neither may be null.
	public BackupObjectRepairStartedEvent(BackupRepository br, BackupObject backupObject) {
		setL7Title("event.bo.repair.started.title");
		setL7Description("event.bo.repair.started.text", backupObject.getName());
		// The repository id, not the object id, goes into lParam, pairing it with the inherited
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
