package com.company.product.hypervisors.physical.discovery.core;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The physical machine discovery as other services see it.
 */
@Service
public class PhysicalDiscoveryService {

    @Autowired
    private GenericResolver gr;

    public int getTotalNumberOfDiscoveredPhysicalMachines() {
        return gr.getInstanceCount(PhysicalMachine.class);
    }
}
