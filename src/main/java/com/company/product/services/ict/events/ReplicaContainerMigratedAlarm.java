package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * Indicates that a replica was migrated to another replica container
 */
@EventObject(uuid = "94C9EE50310511E9B56E0800200C9A66", id = "ict23", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class ReplicaContainerMigratedAlarm extends AbstractJobEvent implements ParameterAware {

	/** the vid of the replica container to which the replica was migrated */
	private String targetContainerVid;

	/** the object id for resolving correlations */
	private Long objectId;

	/** the parameter containing the type info of this source object for resolving correlations */
	private Long rParam;

	/**
	 * standard constructor with default values
	 */
	public ReplicaContainerMigratedAlarm(Job job, Identifiable source, String replicaName) {
		// The correlation parameters always use the source's id and type uuid, whether or not the
		// source is a backup.
		TypeInfo vmType = InventoryTypeService.getTypeInfoFromInstance(source);
		this.setJobInfo(EventJobInfo.create(job.getId()));
		this.setRelatedVids(InventoryTypeService.toVid(source));
		this.objectId = source.getId();
		this.rParam = vmType.getTypeUuid();

		// The vid is computed again here for the backup check that picks the title.
		String sourceVid = InventoryTypeService.toVid(source);
		// A backup source vid selects title2, any other source the plain title. Both take only the
		// source name; the replica name goes into the description.
		this.setL7Title(!InventoryTypeService.isBackup(sourceVid) ? "notification.ict23.title" : "notification.ict23.title2",
				source.getName());
		this.setL7Description("notification.ict23.text", replicaName);
	}

	// Null until setTargetContainerVid is called; the constructor never sets it.
	public String getTargetContainerVid() {
		return this.targetContainerVid;
	}

	// Returns this, so the setter can be chained right after construction.
	public ReplicaContainerMigratedAlarm setTargetContainerVid(String targetContainerVid) {
		this.targetContainerVid = targetContainerVid;
		return this;
	}

	@Override
	public Long getLParam() {
		return this.objectId;
	}

	@Override
	public Long getRParam() {
		return this.rParam;
	}
}
