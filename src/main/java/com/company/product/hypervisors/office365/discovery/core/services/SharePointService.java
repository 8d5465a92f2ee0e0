/*
 * Read-only lookups of stored SharePoint sites by tenant or by top-level site, counts per type
 * group, and the sum of a tenant's site sizes. A null topLevelSite marks a top-level site, and
 * subsites point at their top-level site. That attribute is how every lookup here tells the two
 * kinds apart.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored SharePoint sites of a tenant.
 */
@Service
public class SharePointService {

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public List<SharePoint> getByDiscoveryItem(Office365DiscoveryItem di) {
        // Returns top-level sites and subsites alike.
        return gr.getMultipleByAttribute(SharePoint.class, null, "discoveryItem", di);
    }

    /**
     * The top-level sites of the account: the sites that belong to no other site.
     */
    @Transactional(readOnly = true)
    public List<SharePoint> getTopLevelByDiscoveryItem(Office365DiscoveryItem di) {
        // Passing null for topLevelSite selects the sites whose topLevelSite is unset.
        return gr.getMultipleByAttribute(SharePoint.class, null, "discoveryItem", di, "topLevelSite", null);
    }

    /**
     * The subsites of a top-level site, at any depth; the top-level site itself is not in the
     * list.
     */
    @Transactional(readOnly = true)
    public List<SharePoint> getByTopLevelSite(SharePoint topLevelSite) {
        return gr.getMultipleByAttribute(SharePoint.class, null, "topLevelSite", topLevelSite);
    }

    @Transactional(readOnly = true)
    public int getTopLevelCountByTypeGroup(Office365TypeGroup typeGroup) {
        // Counts the same way: only the group's sites with no topLevelSite.
        return gr.getInstanceCount(SharePoint.class, null, "office365TypeGroup", typeGroup, "topLevelSite", null);
    }

    /**
     * The summed size of the account's top-level sites, which include their subsites.
     */
    @Transactional(readOnly = true)
    public long getSharePointsSize(Office365DiscoveryItem di) {
        // Summing only the top-level sites keeps subsite sizes from being counted twice. For
        // example, sizes 40 and null give 40.
        return getTopLevelByDiscoveryItem(di).stream().mapToLong(site -> site.getSize() == null ? 0 : site.getSize()).sum();
    }
}
