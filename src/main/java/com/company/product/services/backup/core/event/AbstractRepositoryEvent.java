/*
 * Base for repository events. It ties each event to a repository through ParameterAware: lParam is
 * set by subclasses and rParam is fixed to the backup-repository resource type uuid. It also maps
 * repository actions and detach reasons to localized text. Subclasses assign lParam in their
 * constructors, and the two getDescription overloads are available to build message text.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

public abstract class AbstractRepositoryEvent extends AbstractEvent implements ParameterAware {

	/**
	 * Left null here. Each subclass constructor assigns the repository id to it.
	 */
	protected Long lParam;
	/**
	 * Static, so it is computed once when the class loads and shared by every subclass instance.
	 */
	protected static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

	
	/**
	 * Helper to get localized message for the REPO_ACTION
	 */
	public String getDescription(BackupService.REPO_ACTION action) {
		// A switch expression in which each of the five listed actions yields a Lang message. Any
		// other action throws FeatureNotSupportedException instead of returning null. A null
		// action throws NullPointerException from the switch itself.
		return 
			switch (action) {
			case ATTACH:
				yield Lang.get("services.backup.action.attach");
			case DETACH:
				yield Lang.get("services.backup.action.detach");
			case SELF_HEAL:
				yield Lang.get("services.backup.action.selfheal");
			case SPACE_RECLAIM:
				yield Lang.get("services.backup.action.reclaim");
			case VERIFICATION:
				yield Lang.get("services.backup.action.verification");
			default:
				throw new FeatureNotSupportedException();
			};
	}

	/**
	 * Helper to get localized message for the DETACH_REASON
	 */
	public String getDescription(StateInfo.DETACH_REASON reason) {
		// Maps nine detach reasons to Lang messages. SCHEDULED reuses the detach action key, and
		// SELF_HEAL, SPACE_RECLAIM and VERIFICATION use the same keys as the action overload. Any
		// other reason throws FeatureNotSupportedException, and a null reason throws
		// NullPointerException.
		return 
			switch (reason) {
			case USER:
				yield Lang.get("services.backup.action.user");
			case AUTO:
				yield Lang.get("services.backup.action.auto");
			case SCHEDULED:
				yield Lang.get("services.backup.action.detach");
			case TENANT_DISABLE:
				yield Lang.get("services.backup.action.tenant");
			case SELF_HEAL:
				yield Lang.get("services.backup.action.selfheal");
			case SPACE_RECLAIM:
				yield Lang.get("services.backup.action.reclaim");
			case VERIFICATION:
				yield Lang.get("services.backup.action.verification");
			case EXPORT_SYSTEM:
				yield Lang.get("services.backup.action.exportsystem");
			case POWER_OFF_TRANSPORTER:
				yield Lang.get("services.backup.action.power.off.transporter");
			default:
				throw new FeatureNotSupportedException();
			};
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
