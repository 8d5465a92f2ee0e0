package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

/**
 * Indicates that a replica was migrated to another replica storage
 */
@EventObject(uuid = "7B9CDBD9984447759BFB3DB16C8810A4", id = "ict25", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class ReplicaStorageMigratedAlarm extends AbstractJobEvent implements ParameterAware {

	/** the vid of the replica storage to which the replica was migrated */
	private String storageVid;

	/** the list of migrated component mappings which were migrated to another storage */
	private List<ComponentMapping> migratedComponentMappings;
	/** the object id for resolving correlations */
	private Long objectId;

	/** the parameter containing the type info of this source object for resolving correlations */
	private Long rParam;

	/**
	 * standard constructor with default values
	 */
	public ReplicaStorageMigratedAlarm(Job job, Identifiable source, String replicaName) {
		this.setJobInfo(EventJobInfo.create(job.getId()));
		this.setRelatedVids(InventoryTypeService.toVid(source));
		this.objectId = source.getId();
		// Same correlation pair as ict23: the source id on the left, the source type uuid on the
		// right.
		this.rParam = InventoryTypeService.getTypeInfoFromInstance(source).getTypeUuid();

		String sourceVid = InventoryTypeService.toVid(source);
		// A backup source vid selects title2, otherwise ict25.title is used; the source name is
		// the only title argument.
		this.setL7Title(!InventoryTypeService.isBackup(sourceVid) ? "notification.ict25.title" : "notification.ict25.title2",
				source.getName());
		this.setL7Description("notification.ict25.text", replicaName);
	}

	// storageVid and migratedComponentMappings stay null until their setters run; the constructor
	// sets neither.
	public String getStorageVid() {
		return this.storageVid;
	}

	// Setters return this for chaining after construction.
	public ReplicaStorageMigratedAlarm setStorageVid(String storageVid) {
		this.storageVid = storageVid;
		return this;
	}

	public List<ComponentMapping> getMigratedComponentMappings() {
		return this.migratedComponentMappings;
	}

	// The list reference is stored as given and the getter returns that same reference, so later
	// changes by the caller show through.
	public ReplicaStorageMigratedAlarm setMigratedComponentMappings(List<ComponentMapping> migratedComponentMappings) {
		this.migratedComponentMappings = migratedComponentMappings;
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
