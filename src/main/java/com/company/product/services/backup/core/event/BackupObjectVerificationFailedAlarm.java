/*
 * Raises an alarm when verification of a backup object fails. It carries the object name, the time
 * spent, a reason drawn from the throwable, and a uuid supplied by the caller. Its EventObject
 * annotation marks it unique, and lParam ties it to the repository.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

/**
 * Local Backup Object verification failed.
 */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A302D57940073",
		id = "bo.verification.failed",
		isTransient = false,
		unique = true, 
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})

public class BackupObjectVerificationFailedAlarm extends AbstractRepositoryEvent {

	// Stored exactly as passed and exposed only through getUuid. The constructor does not check
	// it.
	private String uuid;
	
	public BackupObjectVerificationFailedAlarm(BackupRepository br, BackupObject bo, Throwable t, int secondsSpent, String uuid) {
		setL7Title("event.bo.verification.failed.title");
		// The reason is null when the throwable has no message, and Utils.getDescription(t)
		// otherwise. Because getMessage is called first, t must be non-null.
		setL7Description("event.bo.verification.failed.text", bo.getName(), RenderingUtils.prettySeconds(secondsSpent), getReason( t.getMessage() == null ? null : Utils.getDescription(t)));
		lParam = br.getId();
		
		this.uuid = uuid;
	}
	
	public String getUuid() {
		return uuid;
	}
}
