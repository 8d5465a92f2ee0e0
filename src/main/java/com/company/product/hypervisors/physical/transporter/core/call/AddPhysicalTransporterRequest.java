/*
 * Request object that extends the general transporter add request with a physical machine and an
 * Oracle RMAN discovery item. Callers fill it through chained setters and read it back through the
 * getters.
 */
package com.company.product.hypervisors.physical.transporter.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

public class AddPhysicalTransporterRequest extends AddTransporterRequest{
	private PhysicalMachine physicalMachine;
	private OracleRmanDiscoveryItem oracleRmanDiscoveryItem;

	/**
	 * Returns this request so that calls can be chained; the value is stored as given, null
	 * included.
	 */
	public AddPhysicalTransporterRequest setPhysicalMachine(
			PhysicalMachine item) {
		this.physicalMachine = item;
		return this;
	}
	
	public AddPhysicalTransporterRequest setOracleRmanDiscoveryItem(
			OracleRmanDiscoveryItem item) {
		this.oracleRmanDiscoveryItem = item;
		return this;
	}


	/**
	 * Returns null unless a machine has been set.
	 */
	public PhysicalMachine getPhysicalMachine() {
		return physicalMachine;
	}

	
	public OracleRmanDiscoveryItem getOracleRmanDiscoveryItem() {
		return oracleRmanDiscoveryItem;
	}
	
}
