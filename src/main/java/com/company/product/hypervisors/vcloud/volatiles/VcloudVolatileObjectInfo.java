/*
 * vCloud payload for a volatile object that adds a discovery item id and an activity to the base
 * info. The service integration parses it from the volatile object's JSON data with gson, reads
 * diId to find the discovery item, and passes activity into plugin events.
 */
package com.company.product.hypervisors.vcloud.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

//used by jsonserializer
@SuppressWarnings("unused")
public class VcloudVolatileObjectInfo extends AbstractVolatileObjectInfo {

	/**
	 * DiscoveryItem id
	 */
	private Long diId;

	private EventConstants.ACTIVITY activity;

	public EventConstants.ACTIVITY getActivity() {
		return activity;
	}

	/**
	 * Setters return this so that setDiId and setActivity can be chained when building an instance
	 * for serialization.
	 */
	public VcloudVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
		this.activity = activity;
		return this;
	}

	public Long getDiId() {
		return diId;
	}

	public VcloudVolatileObjectInfo setDiId(Long diId) {
		this.diId = diId;
		return this;
	}

	@Override
	public String toString() {
		return "VcloudVolatileObjectInfo{" + "\ndiId=" + diId + ",\n activity=" + activity + "} " + super.toString();
	}
}
