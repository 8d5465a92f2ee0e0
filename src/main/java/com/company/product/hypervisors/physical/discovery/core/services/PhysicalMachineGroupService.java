/*
 * Offers a read-only lookup of every PhysicalMachineGroup entity through the autowired
 * GenericResolver, with the query running inside a read-only transaction.
 */
package com.company.product.hypervisors.physical.discovery.core.services;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for common functionality for {@link PhysicalMachineGroup}
 *
 */
@Service
public class PhysicalMachineGroupService {
    @Autowired
    private GenericResolver gr;

    /**
     * Gets all physical machine groups.
     */
    @Transactional(readOnly = true)
    public List<PhysicalMachineGroup> getGroups() {
        // Returns all stored groups, with no filter or ordering applied in this method.
        return gr.getAll(PhysicalMachineGroup.class);
    }

}
