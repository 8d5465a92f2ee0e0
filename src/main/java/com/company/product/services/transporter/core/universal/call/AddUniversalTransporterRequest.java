/*
 * Carries the common transporter fields inherited from AddTransporterRequest plus up to three
 * optional discovery targets, each set through a setter that returns this so calls can be chained.
 * The add operation builds deployment info for every non-null target, while an update request
 * applies only the first non-null one in the order physical machine, Hyper-V host, RMAN item.
 */
package com.company.product.services.transporter.core.universal.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

public class AddUniversalTransporterRequest extends AddTransporterRequest {

    /**
     * Any of these three may stay null, and a null target gets no deployment info when the host is
     * added.
     */
    private HypervHost hypervHost;
    private PhysicalMachine physicalMachine;
    private OracleRmanDiscoveryItem oracleRmanDiscoveryItem;

    public AddUniversalTransporterRequest setHypervHost(HypervHost hypervHost) {
        this.hypervHost = hypervHost;
        return this;
    }

    public AddUniversalTransporterRequest setPhysicalMachine(PhysicalMachine physicalMachine) {
        this.physicalMachine = physicalMachine;
        return this;
    }

    public AddUniversalTransporterRequest setOracleRmanDiscoveryItem(OracleRmanDiscoveryItem oracleRmanDiscoveryItem) {
        this.oracleRmanDiscoveryItem = oracleRmanDiscoveryItem;
        return this;
    }

    public HypervHost getHypervHost() {
        return hypervHost;
    }

    public PhysicalMachine getPhysicalMachine() {
        return physicalMachine;
    }

    public OracleRmanDiscoveryItem getOracleRmanDiscoveryItem() {
        return oracleRmanDiscoveryItem;
    }
}
