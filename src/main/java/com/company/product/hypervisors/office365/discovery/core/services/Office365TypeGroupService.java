/*
 * Read-only lookups of the type groups of a tenant: either all of them, or the single group of a
 * given type.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the type groups an account's items are sorted into.
 */
@Service
public class Office365TypeGroupService {

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public List<Office365TypeGroup> getByDiscoveryItem(Office365DiscoveryItem di) {
        // Returns every group of the tenant, nested groups included, since no parentGroup filter
        // is applied.
        return gr.getMultipleByAttribute(Office365TypeGroup.class, null, "discoveryItem", di);
    }

    @Transactional(readOnly = true)
    public Office365TypeGroup getByDiscoveryItemAndType(Office365DiscoveryItem di, Office365TypeGroup.TYPE type) {
        // Matches both the tenant and the type, so groups of the same type in other tenants are
        // never returned.
        return gr.getSingleByAttribute(Office365TypeGroup.class, null, "discoveryItem", di, "type", type);
    }
}
