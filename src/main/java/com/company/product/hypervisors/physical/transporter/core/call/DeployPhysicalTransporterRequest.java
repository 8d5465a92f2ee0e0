/*
 * Deploy request that carries the same physical machine and Oracle RMAN discovery item as the add
 * request. It extends the general add request directly rather than the physical add request, so it
 * shares only the base type.
 */
package com.company.product.hypervisors.physical.transporter.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

public class DeployPhysicalTransporterRequest extends AddTransporterRequest {

	private PhysicalMachine physicalMachine;
	private OracleRmanDiscoveryItem oracleRmanDiscoveryItem;
	
	/**
	 * Returns this request so that calls can be chained.
	 */
	public DeployPhysicalTransporterRequest setPhysicalMachine(PhysicalMachine item) {
		this.physicalMachine = item;
		return this;
	}
	
	public DeployPhysicalTransporterRequest setOracleRmanDiscoveryItem(OracleRmanDiscoveryItem item) {
		this.oracleRmanDiscoveryItem = item;
		return this;
	}

	public PhysicalMachine getPhysicalMachine() {
		return physicalMachine;
	}

	public OracleRmanDiscoveryItem getOracleRmanDiscoveryItem() {
		return oracleRmanDiscoveryItem;
	}
	
}
