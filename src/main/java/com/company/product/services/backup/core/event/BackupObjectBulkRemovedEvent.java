/*
 * Records the removal of several backup objects at once as a non-transient event. It keeps their
 * ids, the affected savepoint ids and whether the removal happened before a repository removal. It
 * does not implement ParameterAware, so it carries no lParam or rParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.CommonUtils;

import java.util.List;

/**
 * A list of Backup Objects has been removed.
 */
@EventObject(
		uuid = "8A9E9EB53A2BFDD0013A2C048FF30001",
		id = "bo.bulk.removed",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupObjectBulkRemovedEvent extends AbstractEvent {
	private List<Long> boIds;
	private List<Long> savepointIdList;
	private boolean beforeRepositoryRemoval;
	
	// The same list feeds both the description, through CommonUtils.toNamesString, and boIds,
	// through CommonUtils.extractIdsToList. The list must therefore be non-null for either to
	// work. savepointIdList is stored as the caller's reference, so later changes to that list
	// show through getSavepointIdList.
	public BackupObjectBulkRemovedEvent(List<? extends Identifiable> backupObjects, List<Long> savepointIdList, boolean beforeRepositoryRemoval) {
		setL7Title("event.bo.bulk.removed.title");
		setL7Description("event.bo.bulk.removed.text", CommonUtils.toNamesString(backupObjects));
		this.boIds = CommonUtils.extractIdsToList(backupObjects);
		this.savepointIdList = savepointIdList;
		this.beforeRepositoryRemoval = beforeRepositoryRemoval;
	}

	public List<Long> getBoIds() {
		return boIds;
	}

	public List<Long> getSavepointIdList() {
		return savepointIdList;
	}

	// The flag is fixed at construction and cannot be changed afterwards.
	public boolean isBeforeRepositoryRemoval() {
		return beforeRepositoryRemoval;
	}

	
	
}
