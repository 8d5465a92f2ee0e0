/*
 * Records the removal of one backup object from a repository. It keeps the object id, its
 * savepoint ids and the repository id as lParam. rParam is fixed to the backup-repository type
 * uuid, so handlers link the event to the repository.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import java.util.List;

/**
 * Event raised when Backup Object is removed.
 */
@EventObject(
		uuid = "8A9E9EB53A2BFDD0013A2C048FF30001",
		id = "bo.removed",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupObjectRemovedEvent extends AbstractEvent implements ParameterAware {

	// Static, so it is shared by all instances and set once at class load.
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	private Long boId;
	private Long lParam;
	// Package-private, unlike the other fields, so code in the same package can read it without
	// the getter.
	List<Long> savepointIdList;
	
	public BackupObjectRemovedEvent(Long boId, String boName, List<Long> savepointIdList, BackupRepository br, boolean destroyRequested, boolean wasDestroyed) {
		setL7Title("event.bo.removed.title");
		// The third description argument picks one of three texts. It is text.2 when no destroy
		// was requested, text.1 when a destroy was requested and done, and text.3 when a destroy
		// was requested but not done. For example, destroyRequested true with wasDestroyed false
		// yields event.bo.removed.text.3. wasDestroyed is read only when destroyRequested is true.
		setL7Description("event.bo.removed.text", boName, br.getName(), 
				destroyRequested ? 
						(wasDestroyed ?  Lang.get("event.bo.removed.text.1") : Lang.get("event.bo.removed.text.3")) 
						: Lang.get("event.bo.removed.text.2"));
		
		this.boId = boId;
		// br is dereferenced here and above, so it must be non-null. The event takes the
		// repository id as lParam, not the object id.
		this.lParam = br.getId();
		this.savepointIdList = savepointIdList;
	}

	public List<Long> getSavepointIdList() {
		return savepointIdList;
	}
	
	public Long getBoId() {
		return boId;
	}

	public Long getLParam() {
		return lParam;
	}
	
	public Long getRParam() {
		return rParam;
	}
}
