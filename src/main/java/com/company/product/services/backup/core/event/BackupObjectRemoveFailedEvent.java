package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

/**
 * Event raised when Backup Object removal has failed.
 */
@EventObject(
		uuid = "8A9E9EB53A2BFDD0013A2BFDD03B0000",
		id = "bo.remove.failed",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupObjectRemoveFailedEvent extends AbstractEvent implements ParameterAware {

	private Long lParam;
	// Same repository resource type as AbstractRepositoryEvent. It is declared here because this
	// class extends AbstractEvent directly.
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	
	// The reason text in the description is the supplied reason, or the services.backup.repo.cannot.destroy
	// message for the object's name when none is given. lParam holds the repository id, so the event is tied to the
	// repository rather than the object.
	public BackupObjectRemoveFailedEvent(BackupObject bo, BackupRepository br, String reason) {
		setL7Title("event.bo.remove.failed.title");
		setL7Description("event.bo.remove.failed.text", bo.getName(), br.getName(), getReason(reason != null ? reason : Lang.get("services.backup.repo.cannot.destroy", bo.getName())));
		lParam = br.getId();
	}
	
	public Long getLParam() {
		return lParam;
	}
	
	public Long getRParam() {
		return rParam;
	}
}
