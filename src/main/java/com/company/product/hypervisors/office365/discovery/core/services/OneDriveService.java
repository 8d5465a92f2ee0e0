/*
 * Read-only lookups of the stored OneDrives by tenant or by type group, and the sum of a tenant's
 * used drive space.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored OneDrives of a tenant.
 */
@Service
public class OneDriveService {

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public List<OneDrive> getByDiscoveryItem(Office365DiscoveryItem di) {
        // Returns every drive of the tenant, whatever its type group.
        return gr.getMultipleByAttribute(OneDrive.class, null, "discoveryItem", di);
    }

    @Transactional(readOnly = true)
    public List<OneDrive> getByTypeGroup(Office365TypeGroup typeGroup) {
        return gr.getMultipleByAttribute(OneDrive.class, null, "office365TypeGroup", typeGroup);
    }

    /**
     * The summed used size of the account's drives; drives of unknown size count as empty.
     */
    @Transactional(readOnly = true)
    public long getOneDrivesSize(Office365DiscoveryItem di) {
        // Used sizes 2, null and 3 give 2 + 0 + 3 = 5, and a tenant without drives gives 0.
        return getByDiscoveryItem(di).stream().mapToLong(drive -> drive.getUsedSize() == null ? 0 : drive.getUsedSize()).sum();
    }
}
