/*
 * Builds a persistent job event recording that a host was placed under a cluster. The event
 * carries the host's id and type UUID as the correlation pair, which getLParam and getRParam read
 * back. The constructor fills everything once: the correlation fields, the owning job, the two
 * related vids, and the localized title and description keys with their arguments.
 */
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
 * Indicates that standalone host was added as the child of the managed cluster
 */
@EventObject(uuid = "8A9E9ED13A68E3A0013A691A8FCC0005", id = "ict10", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class HostSluMovedUnderClusterLuAlarm extends AbstractJobEvent implements ParameterAware {

	/** the object id for resolving correlations */
	private Long objectId;

	/** the parameter containing the type info of this source object for resolving correlations */
	private Long rParam;

	/**
	 * standard constructor with default values
	 */
	public HostSluMovedUnderClusterLuAlarm(Job job, Identifiable host, Identifiable cluster) {
		// Type info is read from the host, not the cluster, so the correlation pair identifies the
		// host.
		TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(host);
		this.objectId = host.getId();
		this.rParam = itemType.getTypeUuid();
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(host), InventoryTypeService.toVid(cluster));

		// Only the cluster name goes into the title, while the description takes the host name
		// first and the cluster name second.
		this.setL7Title("notification.ict10.title", cluster.getName());
		this.setL7Description("notification.ict10.text", host.getName(), cluster.getName());
	}

	@Override
	public Long getLParam() {
		return this.objectId;
	}

	// Returns the type UUID of the host, never of the cluster.
	@Override
	public Long getRParam() {
		return this.rParam;
	}
}
